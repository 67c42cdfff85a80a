/*
 * Stores a boolean push-bind flag in the preferences that SharedPre.prefs returns, and reads one
 * value from the application's manifest meta-data as text.
 */
package com.elritia.vod.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 百度推送辅助方法
 */
public class Utils {

	private static final String BIND_FLAG = "push_bind_flag";

	public static boolean hasBind(Context context) {
		return SharedPre.prefs(context).getBoolean(BIND_FLAG, false);
	}

	public static void setBind(Context context, boolean flag) {
		// commit writes the change before returning; its success result is ignored.
		SharedPre.prefs(context).edit().putBoolean(BIND_FLAG, flag).commit();
	}

	/** 读取清单中application的meta-data **/
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object value = ai.metaData.get(metaKey);
				// Any meta-data type is turned into text, so an integer 5 comes back as "5"; a
				// missing key, bundle or package gives null.
				return value != null ? value.toString() : null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
