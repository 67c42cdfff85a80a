/*
 * Plays tracks end to end on a Robolectric phone and checks three places agree with the player
 * engine: the sliding player panel, the playback notification, and the backend reports. Before
 * each test, a `ShadowMediaPlayer` media-info provider records every data source the player
 * receives. `playing` can then tell which track plays from the last recorded URL. A
 * `java.util.logging` handler on the JDK HTTP server's logger records the `m` parameter of each
 * request, which shows calls such as `play` and `realPlay`. To read the notification, its remote
 * views are inflated afresh, and clicks on them go through to the app.
 */
package com.elritia.vod;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.util.BaseData;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A track plays in the player panel and the notification; random listen; headset unplug. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** The album 相声精选集: track n has the id 30101000 + n and shows as "n 相声精选集 第n集". */
	private static final String ALBUM = "相声精选集";

	/**
	 * A fresh phone for each test; `newProcess` resets the hooks for the same reason.
	 */
	private final TestPhone phone = new TestPhone();

	/**
	 * Collects backend calls for the current test only; `stopListening` detaches it afterwards.
	 */
	private final Backend backend = new Backend();

	/** The sources the phone's decoder opened, the last one playing. */
	private final List<DataSource> sources = new CopyOnWriteArrayList<DataSource>();

	/** Robolectric keeps the app's statics from test to test, where a phone starts a new process. */
	@Before
	public void newProcess() {
		// Attached before the app launches, so requests made at startup are also recorded.
		backend.listen();
		// Each source handed to this provider is appended to `sources` and gets the fixed test
		// duration with no preparation delay, so playback can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(TestPhone.TRACK_MS, 0);
		});
	}

	@After
	public void stopListening() {
		// The logger is global to the JVM, so the handler is removed here to keep one test's calls
		// out of the next.
		backend.close();
	}

	@Test
	public void trackTappedInAlbumPlaysInPanelAndNotificationAndIsReported() {
		HomeActivity home = home();
		// the collapsed panel shows the mini-player strip at its top, the full player hidden
		View strip = home.findViewById(R.id.fr_player_bottom);
		// Full alpha at y 0 means the mini-player strip is drawn at the top of the collapsed
		// panel.
		assertEquals(1f, strip.getAlpha(), 0);
		assertEquals(0f, strip.getY(), 0);
		assertTrue(home.findViewById(R.id.acf_play_btn).isShown());
		assertFalse(home.findViewById(R.id.fp_title).isShown());

		SpecialGridActivity album = play(2);
		assertEquals(ALBUM, text(album, R.id.fp_title));
		assertEquals("相声精选集第2集", text(album, R.id.fp_name));
		assertEquals("来源:曲艺广播", text(album, R.id.fp_desc));
		// The elapsed label changes only as the phone runs, so it is polled until two seconds have
		// passed.
		phone.idleUntil(() -> text(album, R.id.pass_time).equals("00:02"));
		// The total comes from the duration the media-info provider reports, shown as minutes and
		// seconds.
		assertEquals("01:00", text(album, R.id.total_time));
		assertEquals(R.drawable.ic_s_pause, icon(album, R.id.acf_play_btn));
		assertTrue(((ImageView) album.findViewById(R.id.cd_img)).getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
		assertEquals("相声精选集 第2集", noticeText(R.id.songName));
		assertEquals(ALBUM, noticeText(R.id.artist));
		// The play report and the local cache row are written in the background, so both are
		// awaited rather than asserted at once.
		phone.idleUntil(() -> backend.calls.contains("play") && !BaseData.cacheInfo.selectAudioByAudioID(track(2)).isEmpty());
	}

	@Test
	public void playerButtonsSeekBarPanelAndNotificationActOnTheEngine() {
		home();
		SpecialGridActivity album = play(1);
		// the player collapses a panel opened in its first 2 s
		phone.idleUntil(() -> text(album, R.id.pass_time).equals("00:02"));
		// A tap on the drag handle expands the panel; its state changes over several frames, hence
		// the wait.
		phone.tap(R.id.dragView);
		phone.idleUntil(() -> album.mLayout.getPanelState() == PanelState.EXPANDED);
		assertEquals(1f, album.findViewById(R.id.next_btn).getAlpha(), 0);
		// The seek bar spans a one-minute track, so half of its width lands near 30 s and the
		// label starts with "00:3".
		seek(album.findViewById(R.id.pass_progress), 0.5f);
		phone.idleUntil(() -> text(album, R.id.pass_time).startsWith("00:3"));

		// The big play button toggles pause; the mini icon and the notification icon must both
		// switch to the play glyph.
		phone.tap(R.id.play_btn);
		phone.idleUntil(() -> !engine().isPlaying());
		assertEquals(R.drawable.ic_s_play, icon(album, R.id.acf_play_btn));
		assertEquals(android.R.drawable.ic_media_play, noticeIcon(R.id.play));
		phone.tap(R.id.play_btn);
		phone.idleUntil(() -> engine().isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, noticeIcon(R.id.play));

		phone.tap(R.id.next_btn);
		playing(track(2));
		assertEquals("相声精选集第2集", text(album, R.id.fp_name));
		// By now the second track has been reported, so `play` must appear exactly twice before
		// the notification text and the cache are trusted.
		phone.idleUntil(() -> noticeText(R.id.songName).equals("相声精选集 第2集") && Collections.frequency(backend.calls, "play") == 2
				&& !BaseData.cacheInfo.selectAudioByAudioID(track(2)).isEmpty());
		phone.tap(R.id.pre_btn);
		playing(track(1));

		// The notification's small view has play/pause and skip, and only the big view has
		// previous, hence `true` on `play_pre`.
		noticeTap(false, R.id.play);
		phone.idleUntil(() -> !engine().isPlaying());
		noticeTap(false, R.id.play);
		playing(track(1));
		noticeTap(false, R.id.skip);
		playing(track(2));
		noticeTap(true, R.id.play_pre);
		playing(track(1));
		assertEquals("相声精选集第1集", text(album, R.id.fp_name));

		phone.tap(R.id.dragView);
		phone.idleUntil(() -> album.mLayout.getPanelState() == PanelState.COLLAPSED);
		assertEquals(1f, album.findViewById(R.id.fr_player_bottom).getAlpha(), 0);
	}

	@Test
	public void realPlayFollowsTenSecondsOfPlayOnlyWhenSignedIn() {
		home();
		// Without a sign-in the mini player's button plays the default list; eleven seconds of
		// play must not send `realPlay`.
		phone.tap(R.id.acf_play_btn);
		phone.idleUntil(() -> engine().isPlaying());
		seconds(11);
		assertFalse(backend.calls.contains("realPlay"));

		phone.tap(R.id.user_photo);
		phone.tap(R.id.login_qq_btn);
		phone.idleUntil(() -> phone.top() instanceof RecommendActivity);
		phone.back();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity);
		noticeTap(false, R.id.skip);
		// After one skip, the track at index 1 of the current list plays, read from the list
		// itself.
		playing(MediaUtil.getCurrentMusicDataList()[1].getId());
		// Eight seconds in, the report is still due; it arrives only once the new track has played
		// longer.
		seconds(8);
		assertFalse(backend.calls.contains("realPlay"));
		phone.idleUntil(() -> backend.calls.contains("realPlay"));
	}

	@Test
	public void randomListenPlaysRecommendListAndAppendsItsNextPageNearTheEnd() {
		HomeActivity home = home();
		// `back_view` opens the drawer, and `my_channel` starts random listening and expands the
		// player.
		phone.tap(R.id.back_view);
		phone.tap(R.id.my_channel);
		phone.idleUntil(() -> home.mLayout.getPanelState() == PanelState.EXPANDED);
		playing(VodApp.myMusicDatas.get(0).getId());
		List<String> first = ids();
		// The recommend list arrives a page of 30 at a time.
		assertEquals(30, first.size());
		assertEquals(VodApp.myMusicDatas.get(0).getZj(), text(home, R.id.fp_title));

		// Twenty-five skips move from index 0 to index 25, close enough to the end of the 30 to
		// fetch the next page.
		for (int i = 0; i < 25; i++) {
			noticeTap(false, R.id.skip);
		}
		playing(first.get(25));
		phone.idleUntil(() -> ids().size() == 60);
		// The new page is appended: the first 30 keep their order and the 31st id is new, so
		// nothing is replaced or repeated.
		assertEquals(first, ids().subList(0, 30));
		assertFalse(first.contains(ids().get(30)));
		// The cover flow shows the same 60 items as the play list.
		assertEquals(60, home.mainPlayerFragment.coverFlow.getAdapter().getCount());
		// Playback continues in the old order after the append, at index 26.
		noticeTap(false, R.id.skip);
		playing(first.get(26));
	}

	@Test
	public void headsetUnplugPausesPlaybackAndThePlayerShowsPaused() {
		HomeActivity home = home();
		phone.tap(R.id.acf_play_btn);
		phone.idleUntil(() -> engine().isPlaying());
		// State 1 is a plug-in broadcast and leaves playback alone; state 0 is an unplug and
		// pauses it.
		headset(1);
		assertTrue(engine().isPlaying());
		headset(0);
		assertFalse(engine().isPlaying());
		assertEquals(R.drawable.ic_s_play, icon(home, R.id.acf_play_btn));
		assertEquals(android.R.drawable.ic_media_play, noticeIcon(R.id.play));
	}

	/** Next at the last track and previous at the first stay there, also from the notification behind another screen. */
	@Test
	public void nextAtTheLastTrackAndPreviousAtTheFirstStayInTheList() {
		home();
		play(1);
		// Previous at track 1 must keep track 1 playing, checked again after two seconds in case a
		// change is still pending.
		noticeTap(true, R.id.play_pre);
		seconds(2);
		playing(track(1));
		// Five skips reach track 6 and the sixth is at the end of the list, so track 6 must keep
		// playing.
		for (int i = 0; i < 6; i++) {
			noticeTap(false, R.id.skip);
		}
		playing(track(6));
		seconds(2);
		playing(track(6));

		phone.back();
		// With the sign-in screen on top, the notification still drives the engine, which is what
		// the next taps check.
		phone.tap(R.id.user_photo);
		assertTrue(phone.top() instanceof LoginActivity);
		noticeTap(false, R.id.skip);
		playing(track(6));
		noticeTap(true, R.id.play_pre);
		playing(track(5));
		phone.back();
		HomeActivity home = phone.top();
		assertEquals("相声精选集第5集", text(home, R.id.fp_name));
		// The cover flow index is zero-based, so track 5 sits at 4.
		assertEquals(4, home.mainPlayerFragment.coverFlow.getCurrentItem());
	}

	/** The engine's calls as the player hears them: a track's end plays the next, the list's end stops. */
	@Test
	public void trackEndPlaysTheNextAndTheListEndStops() {
		home();
		SpecialGridActivity album = play(1);
		// Four skips from track 1 reach track 5, leaving exactly one next track before the end.
		for (int i = 0; i < 4; i++) {
			noticeTap(false, R.id.skip);
		}
		playing(track(5));
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("com.elritia.vod.start", "com.elritia.void.TrackChanged", "com.elritia.vod.TotalDuration",
				"com.elritia.void.PLAYER_PLAY", "com.elritia.vod.TrackProgress", "com.elritia.vod.pause", "com.elritia.void.stop")) {
			filter.addAction(action);
		}
		album.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the part after the last dot is kept, so the engine's actions are compared
				// by short names whatever their prefix.
				String action = intent.getAction().replaceAll(".*\\.", "");
				// Consecutive repeats are collapsed, so a run of progress broadcasts counts as one
				// entry.
				if (heard.isEmpty() || !heard.get(heard.size() - 1).equals(action)) {
					heard.add(action);
				}
			}
		}, filter);
		// Running the looper past the track's length lets its completion fire, which should move
		// on to track 6.
		trackLength();
		playing(track(6));
		assertEquals("相声精选集第6集", text(album, R.id.fp_name));
		// The end of track 5 is heard in this order: the last progress, the switch to track 6 with
		// its duration and play state, then progress again.
		assertEquals(Arrays.asList("TrackProgress", "start", "TrackChanged", "start", "TotalDuration", "PLAYER_PLAY", "TrackProgress"), heard);
		heard.clear();
		trackLength();
		assertFalse(engine().isPlaying());
		// At the end of the list only the final progress and a stop are sent, with no start of
		// another track.
		assertEquals(Arrays.asList("TrackProgress", "stop"), heard);
		assertEquals(R.drawable.ic_s_play, icon(album, R.id.acf_play_btn));
		assertEquals(android.R.drawable.ic_media_play, noticeIcon(R.id.play));
	}

	private HomeActivity home() {
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨")
				&& ((HomeActivity) phone.top()).mLayout.getPanelState() == PanelState.COLLAPSED);
		return phone.top();
	}

	private static String track(int n) {
		// Track n is numbered within the album, so `track(2)` gives "30101002".
		return String.valueOf(30101000 + n);
	}

	/** From the home screen: the album in the hot list, then a tap on its track n. */
	private SpecialGridActivity play(int n) {
		// The album screen shows each row as "n album 第n集", so this text is also the row to tap.
		String row = n + " " + ALBUM + " 第" + n + "集";
		phone.tapItem(phone.top().getWindow().getDecorView(), ALBUM);
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains(row));
		phone.tapItem(phone.top().getWindow().getDecorView(), row);
		playing(track(n));
		return phone.top();
	}

	private static PlayerEngine engine() {
		return MediaUtil.getPlayerEngine();
	}

	/** Runs the phone until the engine plays the track of this id. */
	private void playing(String id) {
		// The engine's URL for a track is built from its id, so matching the last opened source
		// identifies the playing track.
		DataSource source = DataSource.toDataSource("http://api.media.example/audio/" + id + ".wav");
		// Both conditions are needed: the last source alone could belong to a paused track, and
		// playing alone could be the previous one.
		phone.idleUntil(() -> engine().isPlaying() && sources.get(sources.size() - 1).equals(source));
	}

	private static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		// The current list is copied up to its reported length, not the array's length.
		for (int i = 0; i < MediaUtil.getCurrentMusicDataListLength(); i++) {
			ids.add(MediaUtil.getCurrentMusicDataList()[i].getId());
		}
		return ids;
	}

	/** Runs the phone for this many seconds. */
	private void seconds(int seconds) {
		// Each second is ten pumps of the phone.
		for (int i = 0; i < seconds * 10; i++) {
			phone.pump();
		}
	}

	/** Runs the main looper over a whole track's length at once. */
	private void trackLength() {
		// The looper's clock jumps a second past the track length at once, then one pump delivers
		// what that posted.
		ShadowLooper.idleMainLooper(TestPhone.TRACK_MS + 1000, TimeUnit.MILLISECONDS);
		phone.pump();
	}

	/**
	 * A view's text; for a TextSwitcher the text last set (Robolectric's ViewAnimator shadow keeps
	 * the real switcher on its first child, so each setText goes to the second).
	 */
	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view instanceof TextSwitcher) {
			view = ((TextSwitcher) view).getNextView();
		}
		return ((TextView) view).getText().toString();
	}

	private static int icon(Activity activity, int id) {
		// The resource id the drawable was created from identifies which icon is shown.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The view of this id in the playback notification, the expanded one when big. */
	private static View notice(boolean big, int id) {
		Context app = RuntimeEnvironment.getApplication();
		// The playback notification is read from the notification manager under id 18.
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18);
		// Applying the posted remote views builds a fresh view tree on each call, so reads follow
		// the latest update and clicks run its pending intents.
		return (big ? notice.bigContentView : notice.contentView).apply(app, new FrameLayout(app)).findViewById(id);
	}

	private static String noticeText(int id) {
		return ((TextView) notice(false, id)).getText().toString();
	}

	private static int noticeIcon(int id) {
		return shadowOf(((ImageView) notice(false, id)).getDrawable()).getCreatedFromResId();
	}

	private void noticeTap(boolean big, int id) {
		notice(big, id).performClick();
		phone.pump();
	}

	private void headset(int state) {
		// The unplug broadcast goes through the app's receivers, and the pump lets the pause take
		// effect.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		phone.pump();
	}

	/** A finger put down and lifted on the seek bar at this fraction of its track. */
	private void seek(View bar, float fraction) {
		// X is taken inside the padding; with 0 padding, a width of 200 and fraction 0.5 it is
		// 100.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// Down and up fall at the same point 50 ms apart, which the bar takes as a tap at that
		// position.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		phone.pump();
	}

	/** The requests the backend stand-in answered (their m), as the JDK's HTTP server logs them. */
	private static class Backend extends java.util.logging.Handler {

		/**
		 * The JDK HTTP server logs each request through this logger.
		 */
		private static final Logger SERVER = Logger.getLogger("com.sun.net.httpserver");

		/**
		 * Takes the `m` value of a GET or POST request line; for "POST /u.do?m=playLog" it
		 * captures "playLog".
		 */
		private static final Pattern METHOD = Pattern.compile("^(?:GET|POST) /\\S*[?&]m=(\\w+)");

		/**
		 * Server threads add entries while the test thread reads, hence the copy-on-write list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		void listen() {
			// The request lines are logged at FINE, so the logger must pass that level for
			// `publish` to see them.
			SERVER.setLevel(Level.FINE);
			SERVER.addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			// A record without a message becomes "null" and simply fails the match.
			Matcher m = METHOD.matcher(String.valueOf(record.getMessage()));
			if (m.find()) {
				calls.add(m.group(1));
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			SERVER.removeHandler(this);
			// A null level makes the logger inherit its parent's level again.
			SERVER.setLevel(null);
		}
	}
}
