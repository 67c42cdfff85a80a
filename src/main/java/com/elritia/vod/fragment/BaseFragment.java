/*
 * Base for the app's fragments: it supplies one shared image display setup, hands out the
 * application-wide HTTP client, and posts form requests under the host activity's context. The
 * default response handler does nothing, so a fragment that needs the result passes its own.
 */
package com.elritia.vod.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.http.Header;

public class BaseFragment extends Fragment {

	/**
	 * Every image load shows zj_default_bg while loading, for an empty URI and on failure; RGB_565
	 * uses two bytes per pixel instead of ARGB_8888's four, and memory and disk caching are both
	 * on.
	 */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zj_default_bg)
			.showImageForEmptyUri(R.drawable.zj_default_bg)
			.showImageOnFail(R.drawable.zj_default_bg).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public AsyncHttpClient getAsyncHttpClient() {
		return VodApp.getInstance().getAsyncHttpClient();
	}

	/** Posts params as a form to url. */
	public void executeSample(AsyncHttpClient client, String url,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		// The request is tied to getActivity(), which is null if the fragment is not attached when
		// this runs.
		client.post(getActivity(), url, params, responseHandler);
	}

	public ResponseHandlerInterface getResponseHandler() {
		// Both callbacks ignore the response; pass a handler that overrides them to act on the
		// result.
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
}
