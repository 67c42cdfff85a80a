// Stand-in for Baidu push's PushMessageReceiver: turns the push broadcasts into onBind/onUnbind/onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra("method");
            String requestId = intent.getStringExtra("request_id");
            if ("method_bind".equals(method)) {
                // Unlike Baidu push, where the server assigns the ids and reports errors, this
                // stub derives both ids from the package name and always passes 0.
                String id = Integer.toHexString(context.getPackageName().hashCode());
                onBind(context, 0, intent.getStringExtra("appid"), "u" + id, "c" + id, requestId);
            } else if ("method_unbind".equals(method)) {
                onUnbind(context, 0, requestId);
            }
        } else if (PushManager.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra("message_string"),
                    intent.getStringExtra("custom_content"));
        }
    }
}
