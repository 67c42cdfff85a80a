package com.elritia.vod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elritia.fm.meiting.VodApp;

/**
 * Opened by notices with NEW_TASK|RESET_TASK_IF_NEEDED: the launch brings the app's task to the
 * front and this screen steps aside.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toFront(this);
	}

	/** Finishes the trampoline; with no screen left open, the app starts anew. */
	static void toFront(Activity trampoline) {
		if (VodApp.activities.isEmpty()) {
			Intent intent = new Intent(trampoline, VODLauncherActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			trampoline.startActivity(intent);
		}
		trampoline.finish();
	}
}
