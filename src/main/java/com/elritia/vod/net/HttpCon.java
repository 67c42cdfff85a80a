/*
 * Three blocking ways to fetch a response body as a String: a GET over HttpURLConnection, and a
 * GET and a form POST over the Apache HttpClient, each sent through NBSInstrumentation. Each sets
 * 8000 ms connect and read timeouts and decodes UTF-8. Each returns null on a non-200 status or a
 * caught failure and releases its connection in finally. Each runs on the calling thread until the
 * response is read.
 */
package com.elritia.vod.net;

import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpCon {
	private static final String TAG = "===HttpCon===";

	private static final int CONNECT_TIMEOUT = 8000;
	private static final int READ_TIMEOUT = 8000;

	/**
	 * readLine drops line breaks, so lines are joined with nothing between them, e.g. "a\nb"
	 * becomes "ab".
	 */
	public String getUrlReponse(String urlString) {
		String result = null;
		URL url = null;
		HttpURLConnection con = null;
		BufferedReader reader = null;
		StringBuffer str = new StringBuffer();
		try {
			url = new URL(urlString);
			con = (HttpURLConnection) NBSInstrumentation.openConnection(url
					.openConnection());
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			// A non-200 status leaves result null without reading the body.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));
				String line = null;
				while (true) {
					if ((line = reader.readLine()) == null) {
						break;
					}
					str.append(line);
				}
				result = str.toString();
			}
		} catch (IOException e) {
			result = null;
		} finally {
			// Errors while closing are ignored, and disconnect still runs.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	/**
	 * 
	 * 利用Get方法获取Http请求返回
	 * */

	public String getHttpGetReponse(String url) {
		String result = null;
		HttpGet httpGet = new HttpGet(url);
		// A new client is built per call and shut down in finally, so no connections are reused
		// across calls.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);  
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
			HttpResponse httpResoponse = null;
			if (!(httpClient instanceof HttpClient)) {
				httpResoponse = httpClient.execute(httpGet);
            } else {
            	httpResoponse = NBSInstrumentation.execute(httpClient, httpGet);
            }

			if (httpResoponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResoponse.getEntity(),
						"UTF-8");
			}
		} catch (IOException e) {
			// Only IOException is caught here; other exceptions propagate after the finally
			// shutdown.
			Log.w(TAG, e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 以下代码段用来执行一个HttpPost请求
	 */
	public String getHttpPostReponse(String url, Parmas... parma) {
		String result = null;
		List<NameValuePair> parameterLists = null;
		System.out.println("===url===" + url);
		HttpPost httpPost = new HttpPost(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();

		parameterLists = new ArrayList<NameValuePair>();
		// A null or empty parma sends an empty form body.
		if (parma != null && parma.length > 0) {
			for (Parmas temp : parma) {
				parameterLists.add(new BasicNameValuePair(temp.getName(), temp
						.getValue()));
			}
		}
		try {
			// 设置超时
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);  
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
			// The pairs are URL-encoded as an application/x-www-form-urlencoded body in UTF-8.
			HttpEntity entity = new UrlEncodedFormEntity(parameterLists, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse httpResoponse = null;

			if (!(httpClient instanceof HttpClient)) {
                httpResoponse = httpClient.execute(httpPost);
            } else {
            	 httpResoponse = NBSInstrumentation.execute(httpClient, httpPost);
            }

			if (httpResoponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] bResultJson = EntityUtils.toByteArray(httpResoponse
						.getEntity());
				result = new String(bResultJson, "UTF-8");
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// The logged result can be null on a non-200 status.
		Log.i(TAG, "result : " + result);
		return result;
	}
}
