/*
 * Feedback screen. onClick checks the trimmed text, then runs an HttpCon POST on
 * BaseData.backgroundExecutor with the user id, the text and an MD5 of a fixed prefix plus the
 * user id. It then returns to the UI thread to show a toast, and finishes the screen on success.
 */
package com.elritia.vod;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

/** A text box and a send button that posts the text to u.do?m=feedback. */
public class FeedBackActivity extends Activity implements View.OnClickListener {

	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_feedback);
		VodApp.activities.push(this);
		content = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.feedback_send).setOnClickListener(this);
		findViewById(R.id.feedback_back).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		VodApp.activities.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The back button finishes the screen before any input is read.
		if (v.getId() == R.id.feedback_back) {
			finish();
			return;
		}
		final String text = content.getText().toString().trim();
		// Whitespace-only input is empty after trim, so it is rejected with a toast.
		if (text.length() == 0) {
			Toast.makeText(this, "请输入您的意见", Toast.LENGTH_SHORT).show();
			return;
		}
		// "-1" is sent when no user id is saved.
		final String uId = SharedPre.getUserId(this) == null ? "-1" : SharedPre.getUserId(this);
		BaseData.backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				// The blocking network call runs off the main thread; toasts must go through
				// runOnUiThread.
				final String result = new HttpCon().getHttpPostReponse(
						"http://api.media.example/u.do?m=feedback", new Parmas("uId", uId),
						new Parmas("content", text),
						new Parmas("v", Tools.MD5("YOUR_SIGN_SALT" + uId)));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only a null reply counts as failure; any non-null reply is treated as
						// success without reading its content.
						if (result == null) {
							Toast.makeText(FeedBackActivity.this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FeedBackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
			}
		});
	}
}
