/*
 * A Volley StringRequest whose form parameters come from the Parmas passed to the constructor,
 * sent with a Charset header and a retry policy of a 2500 ms timeout and one retry.
 */
package com.elritia.vod.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MyStringRequest extends StringRequest {
	private static final int DEFAULT_MAX_RETRIES = 1;
	private static final int SOCKET_TIMEOUT = 2500;
	/**
	 * When names repeat, the last value wins.
	 */
	Map<String, String> map = new HashMap<String, String>();

	public MyStringRequest(int method, String url,
			Response.Listener<String> listener, Response.ErrorListener errorListener,
			Parmas... parmas) {
		super(method, url, listener, errorListener);
		System.out.println("========="+url);
		setParams(parmas);
	}

	private void setParams(Parmas... parmas) {
		if (parmas != null) {
			for (Parmas p : parmas) {
				map.put(p.getName(), p.getValue());
			}
		}
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return map;
	}
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Charset","UTF-8");  
		return headers;
	}
	/**
	 * 请求重连机制，超时重连次数设定为1次
	 * 
	 * @return 设定好的重连机制
	 */
	@Override
	public RetryPolicy getRetryPolicy() {
		// With the default backoff multiplier of 1, the first attempt waits 2500 ms and the single
		// retry waits 5000 ms.
		return new DefaultRetryPolicy(SOCKET_TIMEOUT,
				DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}
}
