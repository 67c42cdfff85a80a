package com.elritia.vod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;

/**
 * Pauses playback when the headset is unplugged.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The sticky broadcast delivered on registering is the current state, not a change.
		if (isInitialStickyBroadcast()) {
			return;
		}
		if (intent.getIntExtra("state", -1) == 0) {
			PlayerEngine engine = MediaUtil.getPlayerEngine();
			if (engine != null && engine.isPlaying()) {
				engine.pause();
			}
		}
	}
}
