package com.elritia.vod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritia.fm.meiting.VodApp;

/**
 * Exits the application when a broadcast is received.
 */
public final class ExitAppReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        VodApp.exitApp();
	}

}
