/*
 * Drives the settings screen through TestPhone: each test launches the app, waits for the home
 * list and opens the drawer's item at position 6. Intents aimed outside the app are collected in
 * phone.outside rather than started. Toasts come from ShadowToast, and images are identified by
 * the resource a drawable was created from.
 */
package com.elritia.vod;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final TestPhone phone = new TestPhone();

	/** Launches the app and waits for the home screen's hot albums. */
	static void launchHome(final TestPhone phone) {
		phone.launchApp();
		// The title check keeps the wait going until the hot-album list is filled, not just until
		// the activity exists.
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨"));
	}

	/** Opens the drawer and taps its item at position (6 = 设置). */
	static void drawerItem(TestPhone phone, int position) {
		// Tapping back_view opens the drawer, as StartTest shows by waiting for 设置 after the same
		// tap.
		phone.tap(R.id.back_view);
		ListView drawer = (ListView) phone.top().findViewById(R.id.navdrawer);
		// getChildAt counts only laid-out rows, so position must be on screen; it is also passed
		// as the item id.
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		phone.pump();
	}

	private void openSettings() {
		drawerItem(phone, 6);
		phone.idleUntil(() -> phone.top() instanceof SettingActivity);
	}

	private int pushSwitchImage() {
		// Reads the background, not the image source, and turns it into the resource id it was
		// loaded from.
		return shadowOf(phone.top().findViewById(R.id.acs_n_image).getBackground()).getCreatedFromResId();
	}

	@Test
	public void settingsShowVersionAndEachItemActs() {
		launchHome(phone);
		openSettings();
		assertTrue(phone.screen().toString(), phone.screen().contains("当前版本:1.0"));

		phone.tap(R.id.acs_update);
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

		phone.tap(R.id.acs_share);
		// The chooser names no component of this app, so TestPhone.start keeps it in outside; the
		// last entry is the one this tap produced.
		Intent chooser = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("美听"));

		phone.tap(R.id.acs_score);
		Intent market = phone.outside.get(phone.outside.size() - 1);
		assertEquals("market://details?id=com.elritia.fm.meiting", market.getDataString());

		phone.tap(R.id.acs_about);
		phone.idleUntil(() -> phone.top() instanceof AboutActivity);
		assertTrue(phone.screen().contains("V1.0"));
		// pump drops the finished AboutActivity and restarts settings under it, so the next tap
		// finds acs_feedback.
		phone.back();

		phone.tap(R.id.acs_feedback);
		phone.idleUntil(() -> phone.top() instanceof FeedBackActivity);
		phone.tap(R.id.feedback_send);
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof FeedBackActivity);
		((EditText) phone.top().findViewById(R.id.feedback_content)).setText("希望多一些相声");
		phone.tap(R.id.feedback_send);
		// The feedback screen closes after a send; idleUntil keeps pumping until settings is on
		// top again.
		phone.idleUntil(() -> phone.top() instanceof SettingActivity);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());

		// No user id is stored in this test, so the button reads 登录 and a tap opens the login
		// screen.
		assertTrue(phone.screen().contains("登录"));
		phone.tap(R.id.logout_btn);
		phone.idleUntil(() -> phone.top() instanceof LoginActivity);
	}

	/** The switch unbinds and binds push; its image shows the stored state, also on the next visit. */
	@Test
	public void pushSwitchUnbindsBindsAndItsImageFollows() {
		launchHome(phone);
		// Launching the home screen binds push, so the switch must start on.
		assertTrue("the home screen binds push", Utils.hasBind(phone.top()));
		openSettings();
		assertEquals(R.drawable.switch_on, pushSwitchImage());

		phone.tap(R.id.acs_n_image);
		assertFalse(Utils.hasBind(phone.top()));
		assertEquals(R.drawable.switch_off, pushSwitchImage());

		// Reopening builds a new SettingActivity, so the off image proves the state is read back
		// from storage.
		phone.back();
		openSettings();
		assertEquals(R.drawable.switch_off, pushSwitchImage());
		phone.tap(R.id.acs_n_image);
		assertTrue(Utils.hasBind(phone.top()));
		assertEquals(R.drawable.switch_on, pushSwitchImage());
	}

	/** Signed in, the button reads 注销; a tap signs out: the guest shows, the account's subscriptions go. */
	@Test
	public void signOutTurnsTheButtonToLoginAndDropsTheAccount() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String uId = JSON.parseObject(new HttpCon().getHttpPostReponse("http://a.vod.fm-app.example/u.do?m=qqSync",
				new Parmas("name", "听友小林"), new Parmas("snsId", "signout-test"), new Parmas("v", "-")))
				.getJSONObject("data").getString("uId");
		new HttpCon().getHttpPostReponse("http://api.media.example/u.do?m=sub", new Parmas("uId", uId),
				new Parmas("zjId", "20101"), new Parmas("v", "-"));
		// Seeding prefs before launch makes settings open signed in, showing 注销.
		SharedPre.saveUserId(app, uId);
		SharedPre.saveUserInfo(app, new String[] { "听友小林", null, "qq" });
		SharedPre.saveSubZjIds(app, "[\"20101\"]");
		launchHome(phone);
		openSettings();
		assertTrue(phone.screen().contains("注销"));

		phone.tap(R.id.logout_btn);
		assertTrue(phone.screen().contains("登录"));
		// Ten rounds of a 100 ms sleep and a pump give background threads about a second before
		// the asserts.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			phone.pump();
		}
		assertNull(SharedPre.getUserId(app));
		assertFalse(Tools.hasSub("20101"));
		assertNull(SharedPre.getSubZjIds(app));
		phone.back();
		phone.tap(R.id.back_view);
		assertTrue(phone.screen().toString(), phone.screen().contains("游客"));
	}
}
