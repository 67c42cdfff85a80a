/*
 * Checks subscribing from the album screen, the player and the playback notification, plus the 收藏
 * tab that lists subscriptions. Each tap must raise a toast and leave memory and SharedPre in
 * agreement; a second tap cancels. Signed out, every control opens LoginActivity instead.
 */
package com.elritia.vod;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.fragment.SubscribeFragment;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.service.PlayerService;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elritia.vod.LoginTest.drawer;
import static com.elritia.vod.LoginTest.home;
import static com.elritia.vod.LoginTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscribe from the album, the player and the notification; the 收藏 tab. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	private final TestPhone phone = new TestPhone();

	private HomeActivity signedIn() {
		HomeActivity home = home(phone);
		signIn(phone, home, R.id.login_sina_btn); // QQ's account is shared with other classes' tests
		phone.back();
		return home;
	}

	/** Opens the album from the list on screen and waits for its first track. */
	private void openAlbum(String title, String track) {
		// tapItem finds the shown row whose trimmed text equals title and fires its list's item
		// click.
		phone.tapItem(phone.top().getWindow().getDecorView(), title);
		// Waiting for the track text makes sure the track list has loaded, not only the activity.
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains(track));
	}

	/** Taps a subscribe control and waits for the toast; the state in memory and in prefs must agree. */
	private void subscribeBy(Runnable tap, String zjId, boolean subscribed) {
		// Without the reset the wait below could end on an older toast.
		ShadowToast.reset();
		tap.run();
		phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(subscribed ? "收藏成功！" : "收藏取消成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(subscribed, Tools.hasSub(zjId));
		// Matching the quoted id keeps an id such as 201 from being found inside "20101".
		assertEquals(subscribed, SharedPre.getSubZjIds(VodApp.getInstance()).contains("\"" + zjId + "\""));
	}

	/** The resource a shown icon was loaded from. */
	private static int icon(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** A tap on the playback notification's button of this id. */
	private void noticeTap(int id) {
		NotificationManager nm = (NotificationManager) VodApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// apply inflates the notification's expanded view into a new tree so its button can be
		// clicked; pump then runs whatever the click started.
		shadowOf(nm).getNotification(PlayerService.notificationId).bigContentView
				.apply(VodApp.getInstance(), null).findViewById(id).performClick();
		phone.pump();
	}

	private void playFirstTrackOf(String title) {
		openAlbum(title, "1 " + title + " 第1集");
		phone.tapItem(phone.top().getWindow().getDecorView(), "1 " + title + " 第1集");
		phone.idleUntil(() -> MediaUtil.getPlayerEngine().isPlaying());
		phone.back();
	}

	@Test
	public void subscribeFromAlbumListsItUnder收藏AndSubscribingAgainCancels() {
		HomeActivity home = signedIn();
		openAlbum("华语流行精选", "1 晴天的风");
		String zjId = ((SpecialGridActivity) phone.top()).getIntent().getStringExtra("zjId");
		assertFalse(Tools.hasSub(zjId));
		subscribeBy(() -> phone.tap(R.id.dsp_sub_view), zjId, true);
		TextView button = phone.top().findViewById(R.id.dsp_sub);
		// Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom).
		assertEquals(R.drawable.sp_subscribe_btn_default_select, icon(button.getCompoundDrawables()[1]));
		phone.back();

		drawer(phone, 1);
		Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.home_cat);
		assertTrue(tab instanceof SubscribeFragment);
		// The tab fills after its view appears, so the wait looks in the fragment's own view.
		phone.idleUntil(() -> TestPhone.texts(tab.getView()).contains("华语流行精选"));
		phone.tapItem(tab.getView(), "华语流行精选");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains("1 晴天的风"));
		subscribeBy(() -> phone.tap(R.id.dsp_sub_view), zjId, false);
		button = phone.top().findViewById(R.id.dsp_sub);
		assertEquals(R.drawable.sp_subscribe_btn_default, icon(button.getCompoundDrawables()[1]));
	}

	@Test
	public void playerAndNotificationSubscribeThePlayingAlbum() {
		signedIn();
		playFirstTrackOf("相声精选集");
		String zjId = MediaUtil.getPlayerEngine().getPlaylist().getSelectedTrack().getZjId();
		assertFalse(Tools.hasSub(zjId));
		ImageView button = phone.top().findViewById(R.id.ib_subscribe_);
		subscribeBy(() -> phone.tap(R.id.ib_subscribe_), zjId, true);
		assertEquals(R.drawable.ic_fp_has_subscribe, icon(button.getDrawable()));
		// The player button must follow a change made from the notification.
		subscribeBy(() -> noticeTap(R.id.subscribe), zjId, false);
		assertEquals(R.drawable.ic_fp_sub, icon(button.getDrawable()));
	}

	@Test
	public void signedOutEverySubscribeOpensSignInInstead() {
		HomeActivity home = home(phone);
		playFirstTrackOf("相声精选集");
		// The direct tap opens LoginActivity within its pump, while the notification path below
		// waits with idleUntil.
		phone.tap(R.id.ib_subscribe_);
		assertTrue(phone.top() instanceof LoginActivity);
		phone.back();
		noticeTap(R.id.subscribe);
		phone.idleUntil(() -> phone.top() instanceof LoginActivity);
		phone.back();
		openAlbum("相声精选集", "1 相声精选集 第1集");
		phone.tap(R.id.dsp_sub_view);
		assertTrue(phone.top() instanceof LoginActivity);
		assertTrue(VodApp.subZjIds.isEmpty());
		assertEquals("游客", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
	}
}
