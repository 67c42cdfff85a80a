package com.elritia.vod;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.receiver.ExitAppReceiver;
import com.elritia.vod.service.PlayerService;
import com.elritia.vod.view.SleepDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer, exit and push notices. */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

	private static final long MINUTE = 60000;

	private final TestPhone phone = new TestPhone();

	/** The System.exit(0) the app's exit ends with, stopped so that the test JVM lives on. */
	static class ExitCalled extends SecurityException {
	}

	/** Robolectric keeps the app's statics from test to test, where a phone starts a new process. */
	/** After an exit the process would have ended, and the sleep timer's static state with it. */
	@After
	public void endProcess() throws Exception {
		System.setSecurityManager(null);
		Field index = SleepDialog.class.getDeclaredField("currentIndex");
		index.setAccessible(true);
		index.setInt(null, 0);
	}

	private static PlayerEngine engine() {
		return VodApp.getInstance().getPlayerEngineInterface();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static NotificationManager notices() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** 随便听听 in the drawer, until the recommend list plays. */
	private void playRandom() {
		phone.tap(R.id.back_view);
		phone.tap(R.id.my_channel);
		phone.idleUntil(() -> engine().isPlaying());
	}

	private Dialog openSleepDialog() {
		phone.tap(R.id.back_view);
		phone.tap(R.id.sleep_btn);
		return ShadowDialog.getLatestDialog();
	}

	/** A tap on the sleep dialog's range bar at stop 0..4. */
	private void tapStop(Dialog dialog, int stop) {
		View bar = dialog.findViewById(R.id.rangbar);
		float x = bar.getWidth() * stop / 4f;
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		phone.pump();
	}

	/** The one alarm set, checked to go to ExitAppReceiver in minutes from now. */
	private ShadowAlarmManager.ScheduledAlarm exitAlarmIn(int minutes) {
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(ExitAppReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead + " ms", ahead > minutes * MINUTE - 5000 && ahead <= minutes * MINUTE);
		return alarm;
	}

	/** Runs action and the phone until the app's exit reaches System.exit, then lets the phone drop what closed. */
	private void exitsAfter(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
		try {
			action.run();
			phone.pump();
			fail("the app did not exit");
		} catch (ExitCalled e) {
			// the process would end here
		} finally {
			System.setSecurityManager(null);
		}
		phone.pump();
		assertFalse(engine().isPlaying());
		assertNull(phone.service(PlayerService.class));
		assertNull("a screen stayed open", phone.top());
	}

	private static void fire(final PendingIntent operation) {
		try {
			operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
	}

	/** The exit dialog, after back on the home screen (a first back may only collapse the player). */
	private AlertDialog backToExitDialog() {
		for (int i = 0; i < 3; i++) {
			phone.back();
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("back did not ask");
	}

	@Test
	public void sleepTimerOf15MinutesExitsTheApp() {
		SettingsTest.launchHome(phone);
		playRandom();
		Dialog dialog = openSleepDialog();
		assertTrue(TestPhone.texts(dialog.getWindow().getDecorView())
				.containsAll(Arrays.asList("关闭", "15分钟", "30分钟", "45分钟", "60分钟")));
		tapStop(dialog, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = exitAlarmIn(15);
		assertTrue(dialog.findViewById(R.id.sleep_time).isShown());
		dialog.cancel();
		phone.pump();
		assertFalse(shadowOf(notices()).getAllNotifications().isEmpty());

		exitsAfter(() -> fire(alarm.operation));
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
	}

	/**
	 * Stops 2..4 are 30, 45 and 60 minutes, each replacing the last alarm; the dialog opened again
	 * shows the timer running; stop 0 cancels it.
	 */
	@Test
	public void sleepStopsSetTheirMinutesAndOffCancels() {
		SettingsTest.launchHome(phone);
		Dialog dialog = openSleepDialog();
		for (int stop = 2; stop <= 4; stop++) {
			tapStop(dialog, stop);
			exitAlarmIn(15 * stop);
		}
		dialog.cancel();
		dialog = openSleepDialog();
		exitAlarmIn(60);
		assertTrue(dialog.findViewById(R.id.sleep_time).isShown());
		assertEquals(Color.parseColor("#ff5cbc7d"), ((TextView) dialog.findViewById(R.id.tip_5)).getCurrentTextColor());
		tapStop(dialog, 0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(dialog.findViewById(R.id.sleep_time).isShown());
	}

	/** Ten seconds before the exit the dialog opened last shows again, with the stop chosen last. */
	@Test
	public void tenSecondsBeforeTheExitTheLastSleepDialogShows() throws Exception {
		SettingsTest.launchHome(phone);
		Dialog first = openSleepDialog();
		tapStop(first, 1);
		first.cancel();
		Dialog last = openSleepDialog();
		tapStop(last, 2);
		last.cancel();
		Field exitTime = SleepDialog.class.getDeclaredField("exitTime");
		exitTime.setAccessible(true);
		// the wall clock as it stands 10.5 s before the exit
		phone.idleUntil(() -> {
			exitTime.setLong(null, System.currentTimeMillis() + 10500);
			return last.isShowing();
		});
		assertFalse(first.isShowing());
	}

	/** The timer may fire on any screen: every screen closes, the settings and the one over it too. */
	@Test
	public void exitAtTheTimerClosesEveryScreen() {
		SettingsTest.launchHome(phone);
		Dialog dialog = openSleepDialog();
		tapStop(dialog, 4);
		ShadowAlarmManager.ScheduledAlarm alarm = exitAlarmIn(60);
		dialog.cancel();
		SettingsTest.drawerItem(phone, 6);
		phone.idleUntil(() -> phone.top() instanceof SettingActivity);
		phone.tap(R.id.acs_about);
		phone.idleUntil(() -> phone.top() instanceof AboutActivity);

		exitsAfter(() -> fire(alarm.operation));
	}

	@Test
	public void exitAtTheTimerClosesTheRecommendScreen() {
		HomeActivity home = LoginTest.home(phone);
		Dialog dialog = openSleepDialog();
		tapStop(dialog, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = exitAlarmIn(15);
		dialog.cancel();
		LoginTest.signIn(phone, home, R.id.login_qq_btn);
		exitsAfter(() -> fire(alarm.operation));
	}

	@Test
	public void backOnHomeAsksContinueOrExit() {
		SettingsTest.launchHome(phone);
		playRandom();
		HomeActivity home = phone.top();
		AlertDialog ask = backToExitDialog();
		assertEquals(Arrays.asList("提示", "确定要退出美听吗？", "继续播放", "退出"),
				TestPhone.texts(ask.getWindow().getDecorView()));

		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.pump();
		assertTrue(shadowOf(home).isTaskMovedToBack());
		assertFalse(home.isFinishing());
		assertTrue(engine().isPlaying());

		AlertDialog again = backToExitDialog();
		exitsAfter(() -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	private static final String TRACK = "{\"id\":\"10101002\",\"title\":\"夜空下的约定\",\"zjId\":\"10101\","
			+ "\"zj\":\"华语流行精选\",\"url\":\"http://api.media.example/audio/10101002.wav\"}";

	/** A push message as the push service delivers it to the app's receiver; returns the notice. */
	private Notification push(int type) {
		return push(type, TRACK);
	}

	private Notification push(int type, String track) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra("message_string", "{\"title\":\"新节目\",\"description\":\"夜空下的约定\","
						+ "\"custom_content\":{\"type\":" + type + ",\"data\":" + track + "}}"));
		phone.pump();
		Notification notice = shadowOf(notices()).getNotification(11);
		assertEquals("新节目", notice.tickerText.toString());
		assertEquals("夜空下的约定", shadowOf(notice).getContentText().toString());
		return notice;
	}

	private static String playingId() {
		return engine().isPlaying() ? MediaUtil.getCurrentMusicData().getId() : null;
	}

	/** A notice replaces the one before it: its tap plays the track it tells of, not the earlier one's. */
	@Test
	public void pushNoticeTapPlaysThePushedTrackOrTheNewList() {
		SettingsTest.launchHome(phone);
		push(1, TRACK.replace("10101002", "10101003"));
		fire(push(1).contentIntent);
		phone.idleUntil(() -> "10101002".equals(playingId()));
		assertTrue(phone.top() instanceof HomeActivity);

		fire(push(-1).contentIntent);
		phone.idleUntil(() -> VodApp.isMyMusic && VodApp.myMusicDatas.get(0).getId().equals(playingId()));
		assertTrue(phone.top() instanceof HomeActivity);
	}

	/** After exit a notice tap opens the launcher first, whose home screen then plays the pushed track. */
	@Test
	public void pushNoticeWithTheAppClosedOpensTheLauncher() {
		SettingsTest.launchHome(phone);
		exitsAfter(() -> backToExitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());

		push(1, TRACK.replace("10101002", "10101003"));
		fire(push(1).contentIntent);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(VODLauncherActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("isNotice", false));
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && engine().isPlaying());
		assertEquals("10101002", playingId());
	}
}
