/*
 * Settings screen that shows the app version and offers about, feedback, store rating, sharing, an
 * update check, a push-notification switch and a login/logout button. The button's label and style
 * follow whether SharedPre holds a user id. onResume recomputes them from storage, and a receiver
 * for the "login_filter" action switches them to the logout state. The receiver is registered in
 * onCreate and unregistered in onDestroy. The activity pushes itself onto the shared
 * VodApp.activities stack when created and pops one entry when destroyed.
 */
package com.elritia.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.android.pushservice.PushManager;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private Button back_btn;
	private ImageView acs_n_image;
	private View acs_update;
	private View acs_share;
	private View acs_feedback;
	private View acs_about;
	private View acs_score;
	/**
	 * Holds this activity so the anonymous listeners can pass it as the Context.
	 */
	private BaseFragmentActivity activity;
	OnekeyShare onekeyShare;
	private Button logoutBtn;
	/**
	 * Only the "login_filter" action changes the button, putting it into the logout state; other
	 * actions are ignored.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("login_filter")) {
				logoutBtn.setBackgroundResource(R.drawable.logout_btton_selector);
				logoutBtn.setText("注销");
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setTheme(R.style.AppTheme);
		activity = this;
		// Paired with the pop in onDestroy, which removes one entry from this shared stack.
		VodApp.activities.push(this);
		setContentView(R.layout.ac_setting);
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_filter");
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		TextView acs_c_version = (TextView) findViewById(R.id.acs_c_version);
		acs_c_version.setText("当前版本:" + Tools.getVersionName(this));
		acs_feedback = findViewById(R.id.acs_feedback);
		acs_feedback.setOnClickListener(this);
		acs_share = findViewById(R.id.acs_share);
		acs_share.setOnClickListener(this);
		acs_score = findViewById(R.id.acs_score);
		acs_score.setOnClickListener(this);
		acs_update = findViewById(R.id.acs_update);
		acs_update.setOnClickListener(this);
		acs_about = findViewById(R.id.acs_about);
		acs_about.setOnClickListener(this);
		acs_n_image = (ImageView) findViewById(R.id.acs_n_image);
		// The switch image starts from the saved notify state; onClick flips both the image and
		// the saved value together.
		acs_n_image.setBackgroundResource(Tools.getNotifyState(this) ? R.drawable.switch_on : R.drawable.switch_off);
		acs_n_image.setOnClickListener(this);

		back_btn = (Button) findViewById(R.id.fr_cat_back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.stay);
			}
		});
		logoutBtn = (Button) findViewById(R.id.logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null stored user id means nobody is logged in, so the button opens the login
				// screen. Otherwise it logs out, broadcasts com.elritia.vod.logout for any
				// listeners and switches back to the login label.
				if (SharedPre.getUserId(activity) == null) {
					activity.startActivity(new Intent(activity,
							LoginActivity.class));
					activity.overridePendingTransition(R.anim.stay, R.anim.stay);
				} else {
					MobclickAgent.onEvent(activity, "logout");
					SharedPre.clearUserInfo(activity);
					NetUtil.initUser(activity);
					sendBroadcast(new Intent("com.elritia.vod.logout"));
					logoutBtn.setText("登录");
					logoutBtn.setBackgroundResource(R.drawable.button_selector);
				}

			}
		});

	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, for example after LoginActivity closes, so the
		// label matches the stored user id at that moment.
		if (SharedPre.getUserId(activity) == null) {
			logoutBtn.setText("登录");
			logoutBtn.setBackgroundResource(R.drawable.button_selector);
		} else {
			logoutBtn.setBackgroundResource(R.drawable.logout_btton_selector);
			logoutBtn.setText("注销");
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Skips the pop when the shared stack is already empty.
		if (!VodApp.activities.isEmpty()) {
			VodApp.activities.pop();
		}
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == acs_about) {
			MobclickAgent.onEvent(activity, "about");
			startActivity(new Intent(this, AboutActivity.class));
			activity.overridePendingTransition(R.anim.stay, R.anim.stay);
		} else if (v == acs_feedback) {
			MobclickAgent.onEvent(activity, "yj_fk");
			startActivity(new Intent(this, FeedBackActivity.class));
			activity.overridePendingTransition(R.anim.stay, R.anim.stay);
		} else if (v == acs_score) {
			MobclickAgent.onEvent(activity, "score");
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("market://details?id="
						+ getPackageName()));
				activity.startActivity(intent);
			} catch (Exception e) {

			}

		} else if (v == acs_share) {

			onekeyShare = Tools.initShare(this);
			onekeyShare.show(this);

		} else if (v == acs_update) {
			MobclickAgent.onEvent(activity, "update");
			// The flag blocks a second check while one is pending; further taps only show a toast.
			// The update listener clears the flag when the result arrives and then hands the
			// status to Tools.updateTip.
			if (!newVersionChecking) {
				newVersionChecking = true;
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						newVersionChecking = false;
						Tools.updateTip(activity, updateStatus, updateInfo,
								true);
					}

				});
				UmengUpdateAgent.update(activity);
			} else {
				Toast.makeText(activity, "新版本检查中,不要再点了哦!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == acs_n_image) {
			// The current value is re-read from storage rather than taken from the image. Storage
			// is the source of truth: on turns to off and calls stopWork, while off turns to on
			// and calls startWork with the api_key value from Utils.getMetaValue.
			state = Tools.getNotifyState(activity);
			if (state) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("推送", "关闭");
				MobclickAgent.onEvent(activity, "notice", map_value);
				acs_n_image.setBackgroundResource(R.drawable.switch_off);
				Tools.saveNotifyState(activity, false);
				PushManager.stopWork(activity);
			} else {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("推送", "打开");
				MobclickAgent.onEvent(activity, "notice", map_value);
				acs_n_image.setBackgroundResource(R.drawable.switch_on);
				Tools.saveNotifyState(activity, true);
				PushManager.startWork(activity.getApplicationContext(),
						0, Utils.getMetaValue(
								activity, "api_key"));
			}
		}

	}

	/**
	 * Set by the update branch of onClick and cleared in the update listener's callback; declared
	 * after its use, which Java allows for fields.
	 */
	boolean newVersionChecking = false;
	boolean state = true;

	@Override
	public void onBackPressed() {
		finish();
		activity.overridePendingTransition(R.anim.stay, R.anim.stay);
		super.onBackPressed();
	}

}
