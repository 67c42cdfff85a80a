package com.elritia.vod.receiver;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.util.Utils;

/**
 * Keeps the push bind flag and shows each pushed message as a notice.
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		if (errorCode == 0) {
			Utils.setBind(context, true);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		if (errorCode == 0) {
			Utils.setBind(context, false);
		}
	}

	/**
	 * message: {"title", "description", "custom_content": {"type", "data": track}}; type 1 plays
	 * the track, -1 the new-program list.
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		JSONObject msg = JSON.parseObject(message);
		JSONObject custom = msg.getJSONObject("custom_content");
		int type = custom.getIntValue("type");
		MusicData data = custom.getObject("data", MusicData.class);
		new NoticeBar(context).buildNotice(msg.getString("title"),
				msg.getString("description"), type, data);
	}
}
