/*
 * Collects app-wide helpers for preferences, networking, package info, sharing and playback.
 * Subscribed album ids live both in VodApp.subZjIds and as JSON in SharedPre's file; resetIds is
 * the synchronized path that replaces the list and writes it back, while hasSub reads only the
 * in-memory copy. The notify, auto-download and search-history settings share SharedPre's file
 * through prefs(). switchPlayList either hands the index to the foreground player page by
 * broadcast or skips the engine directly.
 */
package com.elritia.vod.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSONArray;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.media.PlayerEngine;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Tools {

	/**
	 * These keys live in SharedPre's preferences file and must not reuse any of its key names.
	 */
	private static final String NOTIFY_STATE = "notify_state";
	private static final String AUTO_DOWNLOAD = "auto_download";
	private static final String SEARCH_HISTORY = "search_history";
	private static final String SHARE_URL = "http://www.fm-app.example";

	/**
	 * Registers a receiver that takes only this app's own broadcasts: not exported from API 33,
	 * below it asking each sender for the signature permission only this app holds. The app's
	 * sendBroadcast calls and notification PendingIntents hold it.
	 */
	public static void registerOwnReceiver(Context context, BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter,
					context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/** UTF-8文本的MD5，32位小写十六进制 **/
	public static String MD5(String text) {
		try {
			// The digest is computed over the UTF-8 bytes, so the same text gives the same hash on
			// every device; 16 digest bytes become 32 hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff"
				// rather than a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these exceptions are rethrown
			// unchecked instead of being declared.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ScreenInfo getScreenInfo(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Reports the default display's size in pixels as given by getMetrics.
		wm.getDefaultDisplay().getMetrics(dm);
		return new ScreenInfo(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Returns null if the package manager cannot find this app's own package; the callers below
	 * then fall back to 0 and "".
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionName : "";
	}

	/** 是否已收藏该专辑 **/
	public static boolean hasSub(String zjId) {
		ArrayList<String> ids = VodApp.subZjIds;
		// Returns false while subscriptions are not loaded (null list) or when zjId is null.
		return ids != null && zjId != null && ids.contains(zjId);
	}

	/**
	 * 收藏或取消收藏后更新收藏列表：data为JSON数组时整体替换，否则为专辑ID，
	 * hasSub为true时移除，否则加入。结果写回本地。
	 */
	public static synchronized void resetIds(boolean hasSub, String data) {
		if (data == null) {
			return;
		}
		ArrayList<String> ids = null;
		// Text that starts with "[" and parses as JSON is a full list and replaces the current
		// one, for example ["3","7"]; any other value is a single album id.
		if (data.trim().startsWith("[") && JsonUtil.isValidateJson(data)) {
			ids = new ArrayList<String>(JSONArray.parseArray(data, String.class));
		} else {
			ids = VodApp.subZjIds == null ? new ArrayList<String>()
					: new ArrayList<String>(VodApp.subZjIds);
			// Removing first keeps each id unique: for data 7 and list [3,7], hasSub false gives
			// [3,7] and hasSub true gives [3].
			ids.remove(data);
			if (!hasSub) {
				ids.add(data);
			}
		}
		// A new list is assigned instead of changing the old one in place, and the method is
		// synchronized on Tools.class, so concurrent calls cannot overwrite each other's change.
		VodApp.subZjIds = ids;
		SharedPre.saveSubZjIds(VodApp.getInstance(), JSONArray.toJSONString(ids));
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when the connectivity service is unavailable or there is no active network.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/** 当前网络是否为移动网络 **/
	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// True for any mobile connection type, not only 3G.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** 推送开关，默认打开 **/
	public static boolean getNotifyState(Context context) {
		// The setting reads as on until it is first saved.
		return SharedPre.prefs(context).getBoolean(NOTIFY_STATE, true);
	}

	public static void saveNotifyState(Context context, boolean state) {
		SharedPre.prefs(context).edit().putBoolean(NOTIFY_STATE, state).commit();
	}

	/** WIFI下自动继续下载，默认打开 **/
	public static boolean getAutoDownloadState(Context context) {
		return SharedPre.prefs(context).getBoolean(AUTO_DOWNLOAD, true);
	}

	public static OnekeyShare initShare(Context context) {
		String appName = context.getString(R.string.app_name);
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(appName);
		oks.setText("我正在用" + appName + "听好节目，一起来听吧！");
		oks.setUrl(SHARE_URL);
		return oks;
	}

	/** 友盟更新结果提示，manual为true时无更新或超时也提示 **/
	public static void updateTip(Context context, int status,
			UpdateResponse response, boolean manual) {
		// Statuses other than Yes, No and Timeout show nothing, even when the check was manual.
		if (status == UpdateStatus.Yes) {
			UmengUpdateAgent.showUpdateDialog(context, response);
		} else if (status == UpdateStatus.No) {
			if (manual) {
				Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
			}
		} else if (status == UpdateStatus.Timeout) {
			if (manual) {
				Toast.makeText(context, "网络超时", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 切换到列表的第index首播放（调用前已设置好播放列表）。播放页在前台时交给它翻页，
	 * 否则直接让播放引擎播放。
	 */
	public static void switchPlayList(Context context, boolean isMyMusic,
			int type, ArrayList<MusicData> list, int index) {
		// Set before either branch, so it applies whichever path performs the switch.
		VodApp.isMyMusic = isMyMusic;
		// isPagerBackground false means the player page is in front; it receives SWITCH_PAGE with
		// the index and performs the switch itself.
		if (!VodApp.isPagerBackground) {
			Intent intent = new Intent("com.elritia.vod.SWITCH_PAGE");
			intent.putExtra("index", index);
			context.sendBroadcast(intent);
		} else {
			PlayerEngine engine = VodApp.getInstance().getPlayerEngineInterface();
			Playlist playlist = engine.getPlaylist();
			// With no playlist or an out-of-range index, nothing plays and currentPos stays
			// unchanged; for example, a five-track playlist accepts 0 to 4.
			if (playlist != null && index >= 0 && index < playlist.size()) {
				VodApp.currentPos = index;
				engine.skipTo(index);
			}
		}
	}

	/** 去掉空格、制表符和换行 **/
	public static String replaceBlank(String str) {
		// \s also removes other whitespace such as carriage returns and form feeds; null becomes
		// "" rather than null.
		return str == null ? "" : str.replaceAll("\\s", "");
	}

	public static boolean isNotNull(String str) {
		// Only null and "" count as empty; a string of spaces returns true.
		return str != null && str.length() > 0;
	}

	/** 搜索记录（调用方负责排序和条数），没有时为null **/
	public static List<String> getSearchData(Context context) {
		String json = SharedPre.prefs(context).getString(SEARCH_HISTORY, null);
		// Returns null for null, "null" or malformed stored text, so callers get null rather than
		// an empty list.
		if (!JsonUtil.isValidateJson(json)) {
			return null;
		}
		// Copied into a new ArrayList that the caller can modify.
		return new ArrayList<String>(JSONArray.parseArray(json, String.class));
	}

	public static void saveSearchData(Context context, ArrayList<String> list) {
		SharedPre.prefs(context).edit()
				.putString(SEARCH_HISTORY, JSONArray.toJSONString(list)).commit();
	}

	/** 已下载/总大小，如"1.2M/3.5M" **/
	public static String downloadFormatSize(long total, long downloaded) {
		// The arguments are total then downloaded, but the output shows downloaded first; for
		// example, total 3670016 and downloaded 1258291 give "1.2M/3.5M".
		return String.format(Locale.US, "%.1fM/%.1fM", toMB(downloaded), toMB(total));
	}

	/** 文件大小，如"3.52M" **/
	public static String getFormatSize(long size) {
		// For example, 1048576 bytes give "1.00M".
		return String.format(Locale.US, "%.2fM", toMB(size));
	}

	private static double toMB(long size) {
		// Divides by 1024 twice, so 1M here means 1048576 bytes.
		return size / 1024.0 / 1024.0;
	}
}
