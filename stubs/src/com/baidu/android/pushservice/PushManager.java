// Stand-in for Baidu push's PushManager: binds and unbinds by broadcasting to the app's push receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    /**
     * Unlike Baidu push, no server is contacted: this stub broadcasts a bind locally and ignores
     * bindType.
     */
    public static void startWork(Context context, int bindType, String apiKey) {
        Intent intent = newReceiveIntent(context, "method_bind");
        intent.putExtra("appid", apiKey);
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        context.sendBroadcast(newReceiveIntent(context, "method_unbind"));
    }

    private static Intent newReceiveIntent(Context context, String method) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", method);
        intent.putExtra("request_id", String.valueOf(System.currentTimeMillis()));
        return intent;
    }
}
