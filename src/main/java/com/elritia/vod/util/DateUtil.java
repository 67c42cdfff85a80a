/*
 * Formats play positions in seconds and timestamps in milliseconds as text.
 */
package com.elritia.vod.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** 秒数格式化为"mm:ss" **/
	public static String formatPlayTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// For example, 125 gives "02:05"; minutes are not capped, so 3725 gives "62:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 毫秒时间戳格式化为"yyyy-MM-dd HH:mm" **/
	public static String getFormatTime(long time) {
		// Uses the device's default time zone; a new formatter per call means no instance is
		// shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
				.format(new Date(time));
	}
}
