// Stand-in for Tencent QQ SDK's UserInfo: answers the signed-in local account's profile.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers a fixed nickname and picture without asking the QQ server, which the SDK queries for
     * the real profile.
     */
    public void getUserInfo(final IUiListener listener) {
        final boolean signedIn = token != null && token.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn) {
                    listener.onError(new UiError(100030, "not signed in", null));
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("nickname", "QQ用户");
                    response.put("figureurl_qq_2", "http://api.media.example/img/qq_user.png");
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
