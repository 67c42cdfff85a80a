package com.elritia.vod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: preloads what the first screens read and nothing else writes (the hot albums of
 * HotSpFragment type 1, the recommend list when none is saved, the status-bar height), then opens
 * HomeActivity with the "isNotice" extra passed on, a pushed track put in the list it plays.
 */
public class VODLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseData.hasStarted = true;
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			SharedPre.saveStatusBarHight(this, getResources().getDimensionPixelSize(id));
		}
		if (!Tools.isNetworkAvailable(this)) {
			startHome();
			return;
		}
		final Context context = getApplicationContext();
		new Thread(new Runnable() {

			@Override
			public void run() {
				preload(context);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startHome();
					}
				});
			}
		}).start();
	}

	private void preload(Context context) {
		String uId = SharedPre.getUserId(context) == null ? "-1" : SharedPre.getUserId(context);
		String hot = dataOf(new HttpCon().getHttpPostReponse("http://api.example/wv.do?m=topZjList",
				new Parmas("uId", uId), new Parmas("type", "1"),
				new Parmas("v", Tools.MD5("SIGN_SALT_PLACEHOLDER" + uId + "1"))), "zjList");
		if (hot != null) {
			SharedPre.saveFirstCatStr(context, hot);
		}
		if (SharedPre.getRecommandStr(context) == null) {
			String recommend = dataOf(new HttpCon().getHttpPostReponse(
					"http://api.media.example/wv.do?m=index", new Parmas("uId", uId),
					new Parmas("page", "1"), new Parmas("size", "30"), new Parmas("type", "2"),
					new Parmas("v", Tools.MD5("YOUR_SIGN_SALT" + uId + "1302"))), "data");
			if (recommend != null) {
				SharedPre.saveRecommandStr(context, recommend);
				VodApp.myMusicDatas = (ArrayList<MusicData>) JSONArray.parseArray(recommend,
						MusicData.class);
			}
		}
	}

	/** The JSON text of data.key in a reply, or null. */
	private static String dataOf(String result, String key) {
		try {
			String data = new JSONObject(result).getString("data");
			String value = new JSONObject(data).getString(key);
			return JsonUtil.isValidateJson(value) ? value : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void startHome() {
		MusicData pushed = (MusicData) getIntent().getSerializableExtra("data");
		if (pushed != null) { // a type-1 notice: its track goes where the home screen plays
			ArrayList<MusicData> list = MediaUtil.getCurrentList() != null ? MediaUtil.getCurrentList()
					: VodApp.myMusicDatas;
			list.add(VodApp.currentPos, pushed);
			MediaUtil.setMediaPlayerList(list);
		}
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("isNotice", getIntent().getBooleanExtra("isNotice", false));
		startActivity(intent);
		finish();
	}
}
