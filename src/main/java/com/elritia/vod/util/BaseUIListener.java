/*
 * Turns QQ SDK callbacks into Handler messages, so each result is handled on the handler's thread.
 */
package com.elritia.vod.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ接口回调，结果转发给handler：0完成（obj为返回的JSONObject），1出错（obj为UiError），2取消
 */
public class BaseUIListener implements IUiListener {

	/**
	 * The receiving handler must switch on these same what codes.
	 */
	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;

	private Handler handler;

	public BaseUIListener(Context context, String scope, Handler handler) {
		// The handler must not be null, because every callback posts to it.
		this.handler = handler;
	}

	@Override
	public void onComplete(Object response) {
		Message msg = handler.obtainMessage(ON_COMPLETE, response);
		handler.sendMessage(msg);
	}

	@Override
	public void onError(UiError e) {
		Message msg = handler.obtainMessage(ON_ERROR, e);
		handler.sendMessage(msg);
	}

	@Override
	public void onCancel() {
		// A cancel carries no payload, only the what code.
		handler.sendEmptyMessage(ON_CANCEL);
	}
}
