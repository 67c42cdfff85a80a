/*
 * Wraps one private SharedPreferences file with typed getters and savers for login state, cached
 * server JSON, layout measurements and tip markers. Every write uses commit, so it finishes
 * synchronously before returning. String getters return null for keys never saved; int and float
 * getters return 0. clearUserInfo also resets the in-memory user id and subscription list so they
 * match the cleared file.
 */
package com.elritia.vod.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.UserCenter;

import java.util.ArrayList;

/**
 * 本地偏好设置的读写，每对get/save使用同一个键
 */
public class SharedPre {

	/**
	 * Tools keeps its own keys in this same file through prefs(), so key names must stay distinct
	 * across both classes.
	 */
	private static final String NAME = "vod_prefs";

	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_HEAD = "user_head";
	private static final String USER_TYPE = "user_type";
	private static final String SUB_ZJ_IDS = "sub_zj_ids";
	private static final String RECOMMAND = "recommand";
	/**
	 * Prefix for one key per category; for example, catId 12 is stored under second_cat_12.
	 */
	private static final String SECOND_CAT = "second_cat_";
	private static final String FIRST_CAT = "first_cat";
	private static final String STATUS_BAR_HIGHT = "status_bar_hight";
	private static final String CD_VIEW_SIZE = "cd_view_size";
	private static final String BOTTOM_VIEW_SIZE = "bottom_view_size";
	private static final String MENU_TIP = "menu_tip";
	private static final String ZJ_AUDIO_TIP = "zj_audio_tip";
	private static final String LOCAL_AUDIO_TIP = "local_audio_tip";

	/**
	 * Package-private so Tools can share the same file.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	private static void saveString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** 服务端用户ID，未登录时为null **/
	public static String getUserId(Context context) {
		return getString(context, USER_ID);
	}

	public static void saveUserId(Context context, String userId) {
		saveString(context, USER_ID, userId);
	}

	/** info: {昵称, 头像, 登录类型} **/
	public static void saveUserInfo(Context context, String[] info) {
		// info needs at least three entries, in the order name, head, type; a shorter array throws
		// ArrayIndexOutOfBoundsException before commit, so nothing is written.
		prefs(context).edit().putString(USER_NAME, info[0])
				.putString(USER_HEAD, info[1]).putString(USER_TYPE, info[2])
				.commit();
	}

	public static String[] getUserInfo(Context context) {
		SharedPreferences sp = prefs(context);
		// Always a three-element array; an entry is null if it was never saved or was removed by
		// clearUserInfo.
		return new String[] { sp.getString(USER_NAME, null),
				sp.getString(USER_HEAD, null), sp.getString(USER_TYPE, null) };
	}

	/** 注销：清除用户资料、用户ID和收藏 **/
	public static void clearUserInfo(Context context) {
		prefs(context).edit().remove(USER_NAME).remove(USER_HEAD)
				.remove(USER_TYPE).remove(USER_ID).remove(SUB_ZJ_IDS).commit();
		// The file now lacks USER_ID, so getUserId returns null, while the in-memory id becomes
		// "-1".
		UserCenter.userId = "-1";
		// A fresh empty list makes Tools.hasSub false for every album until subscriptions are set
		// again.
		VodApp.subZjIds = new ArrayList<String>();
	}

	public static void saveSubZjIds(Context context, String json) {
		saveString(context, SUB_ZJ_IDS, json);
	}

	public static String getSubZjIds(Context context) {
		return getString(context, SUB_ZJ_IDS);
	}

	public static void saveRecommandStr(Context context, String json) {
		saveString(context, RECOMMAND, json);
	}

	public static String getRecommandStr(Context context) {
		return getString(context, RECOMMAND);
	}

	/**
	 * Each category's JSON is stored separately under its own prefixed key.
	 */
	public static void saveSecondCat(Context context, String catId, String json) {
		saveString(context, SECOND_CAT + catId, json);
	}

	public static String getSecondCat(Context context, String catId) {
		return getString(context, SECOND_CAT + catId);
	}

	public static void saveFirstCatStr(Context context, String json) {
		saveString(context, FIRST_CAT, json);
	}

	public static String getFirstCatStr(Context context) {
		return getString(context, FIRST_CAT);
	}

	public static void saveStatusBarHight(Context context, int hight) {
		prefs(context).edit().putInt(STATUS_BAR_HIGHT, hight).commit();
	}

	public static int getStatusBarHight(Context context) {
		// Returns 0 until a height has been saved.
		return prefs(context).getInt(STATUS_BAR_HIGHT, 0);
	}

	/** size: {x, y, w, h} **/
	public static void savecdViewSize(Context context, float[] size) {
		saveSize(context, CD_VIEW_SIZE, size);
	}

	public static float[] getcdViewSize(Context context) {
		return getSize(context, CD_VIEW_SIZE);
	}

	public static void saveBottomViewSize(Context context, float[] size) {
		saveSize(context, BOTTOM_VIEW_SIZE, size);
	}

	public static float[] getBottomViewSize(Context context) {
		return getSize(context, BOTTOM_VIEW_SIZE);
	}

	/**
	 * size must hold at least four values; each is stored under the key plus its index, for
	 * example cd_view_size0 to cd_view_size3 for x, y, w, h.
	 */
	private static void saveSize(Context context, String key, float[] size) {
		SharedPreferences.Editor editor = prefs(context).edit();
		for (int i = 0; i < 4; i++) {
			editor.putFloat(key + i, size[i]);
		}
		editor.commit();
	}

	private static float[] getSize(Context context, String key) {
		SharedPreferences sp = prefs(context);
		float[] size = new float[4];
		for (int i = 0; i < 4; i++) {
			// Never null: unsaved slots read as 0, so a fresh install gets {0, 0, 0, 0}.
			size[i] = sp.getFloat(key + i, 0);
		}
		return size;
	}

	/**
	 * Stores the given version code; the matching getter returns 0 before the first save.
	 */
	public static void saveMenuTip(Context context, int versionCode) {
		prefs(context).edit().putInt(MENU_TIP, versionCode).commit();
	}

	public static int getMenuTip(Context context) {
		return prefs(context).getInt(MENU_TIP, 0);
	}

	public static void saveZJAudioTip(Context context, int versionCode) {
		prefs(context).edit().putInt(ZJ_AUDIO_TIP, versionCode).commit();
	}

	public static int getZJAudioTip(Context context) {
		return prefs(context).getInt(ZJ_AUDIO_TIP, 0);
	}

	public static void saveLocalAudioTip(Context context, int versionCode) {
		prefs(context).edit().putInt(LOCAL_AUDIO_TIP, versionCode).commit();
	}

	public static int getLocalAudioTip(Context context) {
		return prefs(context).getInt(LOCAL_AUDIO_TIP, 0);
	}
}
