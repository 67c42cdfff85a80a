/*
 * Builds the broadcast PendingIntent for the exit action; with request code 0 and the same
 * explicit ExitAppReceiver component, repeated calls match the same PendingIntent.
 */
package com.elritia.vod.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elritia.vod.receiver.ExitAppReceiver;

public class PendingIntentUtils {

	/** 通知栏关闭按钮：广播给ExitAppReceiver退出应用 **/
	public static PendingIntent exitIntent(Context context) {
		Intent intent = new Intent(context, ExitAppReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
