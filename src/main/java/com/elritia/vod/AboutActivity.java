/*
 * Shows "V" plus the version name from Tools.getVersionName, and the back button finishes the
 * screen. It pushes itself onto VodApp.activities in onCreate and removes itself in onDestroy, so
 * exitApp can finish it while it is open.
 */
package com.elritia.vod;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.util.Tools;

/** The app's name and version, opened from the settings. */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_about);
		VodApp.activities.push(this);
		((TextView) findViewById(R.id.about_version)).setText("V" + Tools.getVersionName(this));
		findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		VodApp.activities.remove(this);
		super.onDestroy();
	}
}
