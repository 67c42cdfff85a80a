/*
 * Handles taps on new-program notices while the app is running. An intent "type" extra of -1,
 * which is also the value when the extra is absent, reloads the recommended list from the server
 * and plays it. A type of 1 inserts the MusicData from the "data" extra into the current play list
 * and plays it. Both paths end in handleMessage, reached through a Handler made in onReceive, and
 * every received intent also brings BaseActivity to the front.
 */
package com.elritia.vod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.BaseActivity;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewProgramReceiver extends BroadcastReceiver implements
		Handler.Callback {
	static final String TAG = "NewProgramReceiver";

	private MusicData data;

	private Context mContext;
	private Handler handler;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// Created on the thread running onReceive, so messages sent from the loader thread are
		// handled back on that thread.
		handler = new Handler(this);
		int type = intent.getIntExtra("type", -1); // 消息类型
		if (type == -1) {
			loadIndexList(context);
		} else if (type == 1) {
			data = (MusicData) intent.getSerializableExtra("data");
			System.out.println("===========" + data);
			handler.sendEmptyMessage(1);
		}

		Intent i = new Intent();
		i.setClass(context, BaseActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// NEW_TASK is needed because a receiver's context is not an activity.
		context.startActivity(i);

	}

	private void loadIndexList(final Context context) {
		final String uId = SharedPre.getUserId(context) == null ? "-1"
				: SharedPre.getUserId(context);

		final String v = Tools.MD5("YOUR_SIGN_SALT" + uId + "1302");
		new Thread(new Runnable() {

			@Override
			public void run() {

				String result = new HttpCon().getHttpPostReponse(
						"http://api.media.example/wv.do?m=index", new Parmas("uId", uId),
						new Parmas("page", "1"), new Parmas("size", "30"),
						new Parmas("type", "2"), new Parmas("v", v));

				if (result != null) {
					saveRecommand(context, result);
					// The list is read back from SharedPre, so if the new response was not valid
					// JSON, the previously stored list is played instead.
					String recommendData = SharedPre
							.getRecommandStr(context);

					VodApp.myMusicDatas = (ArrayList<MusicData>) JSONArray
							.parseArray(recommendData, MusicData.class);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void saveRecommand(Context context, String result) {
		if (result == null || result.equals("")) {
			return;
		}

		try {
			JSONObject obj = new JSONObject(result);
			String data = obj.getString("data");
			if (data == null || data.equals("")) {
				return;
			}
			// The list sits two levels down, in data.data; if either level is missing or empty,
			// the stored list is left unchanged.
			JSONObject dataObj = new JSONObject(data);
			data = dataObj.getString("data");
			if(JsonUtil.isValidateJson(data)){
				SharedPre.saveRecommandStr(context, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 0) { // 播放推荐列表数据
			// Skipped while the user's own list is playing.
			if (!VodApp.isMyMusic && VodApp.myMusicDatas != null) {
				MediaUtil.setMediaPlayerList(VodApp.myMusicDatas);
				Tools.switchPlayList(mContext, true, 0, VodApp.myMusicDatas, 0);
			}
		} else if (msg.what == 1) { // 插入当前列表并立即播放
			ArrayList<MusicData> list = MediaUtil.getCurrentList();
			if (list != null) {
				int index = MediaUtil.getCurrentPlayIndex();
				if (index == -1) {
					index = 0;
				}
				// The new item takes the current index and pushes the current one back: with index
				// 3, it goes in at 3, the old item moves to 4, and playback switches to 3.
				list.add(index, data);
				MediaUtil.setMediaPlayerList(list);
				Tools.switchPlayList(mContext, VodApp.isMyMusic, 0, list, index);
			}
		}
		return false;
	}
}
