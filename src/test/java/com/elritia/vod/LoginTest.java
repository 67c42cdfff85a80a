/*
 * Drives the app's sign-in flows on a simulated phone: QQ, Weibo, the missing-WeChat case,
 * skipping, and signing out from settings. `home` and `signIn` are package-level static helpers
 * that take the phone, so other tests can reach the same states. Each test starts at home as the
 * guest, signs in through the drawer photo and checks the recommend screen. It then checks what
 * lands back home: the played album, its subscription in memory and in prefs, and the user shown
 * in the drawer.
 */
package com.elritia.vod;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.entity.RecommandData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign in with QQ, Weibo, WeChat or skip; the recommend screen; sign out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Each test gets its own phone, so launches and screens do not carry over between tests.
	 */
	private final TestPhone phone = new TestPhone();

	static HomeActivity home(TestPhone phone) {
		phone.launchApp();
		// The album title only appears once the home list has loaded from the backend, so later
		// taps find their rows.
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨"));
		return phone.top();
	}

	/** Drawer photo, then this sign-in button; waits for the recommend screen and the subscriptions loaded at sign-in. */
	static RecommendActivity signIn(TestPhone phone, HomeActivity home, int button) {
		phone.tap(R.id.user_photo);
		phone.tap(button);
		// Waiting for the saved subscriptions as well as the screen keeps later assertions from
		// racing the subscription reply that sign-in triggers.
		phone.idleUntil(() -> phone.top() instanceof RecommendActivity && SharedPre.getSubZjIds(home) != null);
		return phone.top();
	}

	/** A tap on the drawer's item at this position (1 收藏, 6 设置). */
	static void drawer(TestPhone phone, int position) {
		((ListView) phone.top().findViewById(R.id.navdrawer)).performItemClick(null, position, position);
		// The item click only posts its work, so the phone is pumped once to let the new screen or
		// fragment start.
		phone.pump();
	}

	private static String userName(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.user_name)).getText().toString();
	}

	/** Back home, the recommend list holds this album's tracks only and plays its first; the album is subscribed in memory and prefs. */
	private void assertPlaysRecommendOf(String zjId) {
		// Returning home and the engine playing are reached asynchronously after the next button,
		// so both are awaited together.
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && MediaUtil.getPlayerEngine().isPlaying());
		assertTrue(VodApp.isMyMusic);
		assertFalse(VodApp.myMusicDatas.isEmpty());
		for (MusicData m : VodApp.myMusicDatas) {
			assertEquals(zjId, m.getZjId());
		}
		assertEquals(VodApp.myMusicDatas.get(0).getId(), MediaUtil.getPlayerEngine().getPlaylist().getSelectedTrack().getId());
		assertTrue(Tools.hasSub(zjId));
		// The saved subscriptions are a string of quoted ids, so matching the quoted form keeps an
		// id from matching inside a longer one (201 does not match "20101").
		assertTrue(SharedPre.getSubZjIds(phone.top()).contains("\"" + zjId + "\""));
	}

	/** Runs the phone for a second, so requests in flight land. */
	private void settle() {
		// `idleUntil` keeps running the phone, so waiting on wall-clock time gives real network
		// threads a full second to finish.
		long end = System.currentTimeMillis() + 1000;
		phone.idleUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void qqSignInShowsUserAndPickedAlbumsAreSubscribedAndPlay() {
		HomeActivity home = home(phone);
		assertEquals("游客", userName(home));
		RecommendActivity recommend = signIn(phone, home, R.id.login_qq_btn);
		assertEquals("QQ用户", userName(home));
		ImageView photo = home.findViewById(R.id.user_photo);
		// The avatar is loaded after the name is set, so the test waits until a bitmap replaces
		// the placeholder.
		phone.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertNotNull(SharedPre.getUserId(home));
		// After a QQ sign-in the third saved user field is "2"; the Weibo test below expects "1".
		assertEquals("2", SharedPre.getUserInfo(home)[2]);
		assertTrue(phone.screen().containsAll(Arrays.asList("选择你喜欢的专辑", "江湖夜雨", "相声精选集", "完成")));

		// picking the second album twice leaves it out; only the first is sent
		ListView list = recommend.findViewById(R.id.listView);
		// Position 1 is tapped on and then off again, and position 0 is tapped once, leaving only
		// the first album flagged.
		for (int pos : new int[] { 1, 1, 0 }) {
			list.performItemClick(list.getChildAt(pos), pos, pos);
			phone.pump();
		}
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.like_item_flag).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.like_item_flag).getVisibility());
		phone.tap(R.id.next_btn);
		// The expected album id is read from the adapter's first item rather than hard-coded.
		assertPlaysRecommendOf(((RecommandData) list.getItemAtPosition(0)).getId());
	}

	@Test
	public void weiboSignInReadsItsUserAndNothingPickedSendsTheFirstAlbum() {
		HomeActivity home = home(phone);
		ListView list = signIn(phone, home, R.id.login_sina_btn).findViewById(R.id.listView);
		assertEquals("微博听友", userName(home));
		assertEquals("1", SharedPre.getUserInfo(home)[2]);
		assertNotNull(SharedPre.getUserId(home));
		String first = ((RecommandData) list.getItemAtPosition(0)).getId();
		phone.tap(R.id.next_btn);
		assertPlaysRecommendOf(first);
	}

	@Test
	public void weChatIsNotInstalledAndSkipClosesSignedOut() {
		HomeActivity home = home(phone);
		phone.tap(R.id.user_photo);
		phone.tap(R.id.login_webchat_btn);
		// No WeChat app is installed on the simulated phone, so the tap shows this toast and the
		// sign-in screen stays on top.
		assertEquals("您还没有安装微信，请换一种登录方式吧!", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof LoginActivity);
		phone.tap(R.id.skip_tv);
		assertTrue(phone.top() instanceof HomeActivity);
		assertNull(SharedPre.getUserId(home));
		assertEquals("游客", userName(home));
	}

	@Test
	public void signOutClearsUserAndSubscriptionsAnd收藏AsksToSignInAgain() {
		HomeActivity home = home(phone);
		ListView list = signIn(phone, home, R.id.login_qq_btn).findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.tap(R.id.next_btn);
		// Waiting for a non-empty subscription set confirms the picked album reached memory before
		// the settings are opened.
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && !VodApp.subZjIds.isEmpty());
		settle(); // the subscriptions reloaded after batchSub
		drawer(phone, 6);
		phone.idleUntil(() -> phone.top() instanceof SettingActivity);
		phone.tap(R.id.logout_btn);
		// Once signed out, the same button reads 登录, offering sign-in again.
		assertEquals("登录", ((TextView) phone.top().findViewById(R.id.logout_btn)).getText().toString());
		phone.back();
		// Waiting here lets any late subscription reply arrive, so the empty checks below cannot
		// pass only because the reply had not landed yet.
		settle(); // nothing loaded after sign-out brings the user's subscriptions back
		assertEquals("游客", userName(home));
		assertNull(SharedPre.getUserId(home));
		assertNull(SharedPre.getUserInfo(home)[0]);
		assertTrue(VodApp.subZjIds.isEmpty());
		assertNull(SharedPre.getSubZjIds(home));
		// While signed out, 收藏 opens the sign-in screen instead of a list.
		drawer(phone, 1);
		assertTrue(phone.top() instanceof LoginActivity);
	}
}
