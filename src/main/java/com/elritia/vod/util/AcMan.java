/*
 * Starts the app's screens from any Context through one helper, and turns a third-party login sync
 * result into local login state. start chooses between an in-activity transition and a new task,
 * depending on the context; hasLogin redirects to the login screen; startLikeAc stores the user
 * id, refreshes user data, sends the login broadcasts and opens the recommendation list when the
 * server returned one.
 */
package com.elritia.vod.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.vod.RecommendActivity;
import com.elritia.vod.SpecialGridActivity;
import com.elritia.vod.entity.RecommandData;
import com.elritia.vod.entity.UserCenter;
import com.elritia.vod.net.NetUtil;

import java.util.ArrayList;

/**
 * 页面跳转管理
 */
public class AcMan {

	/**
	 * startActivity from a non-Activity context (service, receiver, application) requires
	 * FLAG_ACTIVITY_NEW_TASK; from an Activity, the stay animation replaces the default
	 * transition.
	 */
	private static void start(Context context, Intent intent) {
		if (context instanceof Activity) {
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.stay, R.anim.stay);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** 已登录返回true，否则打开登录页并返回false **/
	public static boolean hasLogin(Context context) {
		// Any saved id, even an empty string, counts as logged in; only a missing key opens
		// LoginActivity.
		if (SharedPre.getUserId(context) != null) {
			return true;
		}
		start(context, new Intent(context, LoginActivity.class));
		return false;
	}

	/**
	 * 打开专辑页面。type：1分类下的专辑列表，2专辑详情，3本地已下载的专辑
	 */
	public static void startSpecialGridlAc(Context context, int type, String id,
			String zjId, String name, String catId) {
		Intent intent = new Intent(context, SpecialGridActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("zjId", zjId);
		intent.putExtra("name", name);
		intent.putExtra("catId", catId);
		start(context, intent);
	}

	/**
	 * 第三方登录同步结果处理：result为{"data":{"uId":..,"zjList":[RecommandData..]}}。
	 * 保存用户ID，加载收藏，通知登录完成，并打开推荐专辑页面。
	 */
	public static void startLikeAc(Context context, String result) {
		String uId = null;
		ArrayList<RecommandData> list = null;
		// A parse error or a missing data object leaves uId null, which ends in the failure toast
		// below.
		try {
			JSONObject data = JSON.parseObject(result).getJSONObject("data");
			uId = data.getString("uId");
			JSONArray zjList = data.getJSONArray("zjList");
			if (zjList != null) {
				// Copied into an ArrayList because putParcelableArrayListExtra accepts only that
				// type.
				list = new ArrayList<RecommandData>(zjList.toJavaList(RecommandData.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(uId)) {
			Toast.makeText(context, "登录失败，请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		// The id is saved and set on UserCenter before initUser and the broadcasts run.
		SharedPre.saveUserId(context, uId);
		UserCenter.userId = uId;
		NetUtil.initUser(context.getApplicationContext());
		context.sendBroadcast(new Intent("login_filter"));
		context.sendBroadcast(new Intent("com.elritia.vod.finish"));
		// A missing or empty zjList still completes the login; only the recommendation screen is
		// skipped.
		if (list != null && !list.isEmpty()) {
			Intent intent = new Intent(context, RecommendActivity.class);
			intent.putParcelableArrayListExtra("list", list);
			start(context, intent);
		}
	}
}
