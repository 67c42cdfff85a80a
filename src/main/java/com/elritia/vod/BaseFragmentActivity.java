/*
 * Base of the player-panel screens. A subclass never takes the trampoline path in onCreate,
 * because getClass() then returns the subclass; only a bare BaseFragmentActivity calls
 * BaseActivity.toFront. The network helpers use the app-wide AsyncHttpClient, and executeSample
 * posts with whatever getRequestHeaders() returns, which a subclass can override.
 */
package com.elritia.vod;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.fragment.MainPlayerFragment;
import com.elritia.vod.view.MySlidingUpPanelLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;

/**
 * Base of the screens that host the sliding player panel. Launched as itself (the playback
 * notice), it only brings the app to the front.
 */
public class BaseFragmentActivity extends FragmentActivity {

	public MySlidingUpPanelLayout mLayout;
	public MainPlayerFragment mainPlayerFragment;
	protected RelativeLayout homeContent;
	protected RelativeLayout playerTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Exact class comparison rather than instanceof, so subclasses are excluded.
		if (getClass() == BaseFragmentActivity.class) {
			BaseActivity.toFront(this);
		}
	}

	public AsyncHttpClient getAsyncHttpClient() {
		return VodApp.getInstance().getAsyncHttpClient();
	}

	/** Posts params as a form to url. */
	public void executeSample(AsyncHttpClient client, String url,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(this, url, getRequestHeaders(), params, null, responseHandler);
	}

	public ResponseHandlerInterface getResponseHandler() {
		// The default handler ignores both success and failure.
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		};
	}

	public Header[] getRequestHeaders() {
		// An empty array means no extra headers are sent.
		return new Header[0];
	}

	public String getDefaultURL() {
		return null;
	}
}
