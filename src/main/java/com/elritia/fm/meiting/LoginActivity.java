/*
 * Shows three social-login buttons (WeChat, QQ, Weibo) and a skip link, logs the chosen option as
 * an Umeng "login" event, and starts that SDK's authorization. In the QQ path, the login listener
 * stores the openid in vodUserInfo, then getUserInfo fetches the profile, which reaches mHandler;
 * mHandler saves it locally, broadcasts it and posts it to the server through UserAsyn. In the
 * Weibo path, AuthListener saves the token, and LoadUserAsyn loads the profile before the same
 * save, broadcast and UserAsyn post. In this class, the WeChat path ends once the auth request is
 * sent. The activity finishes itself on skip, back, a finish broadcast and after auth results.
 */
package com.elritia.fm.meiting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.vod.entity.VodUserInfo;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.sina.AccessTokenKeeper;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.BaseUIListener;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class LoginActivity extends Activity implements View.OnClickListener{

    /* LoginActivity UI */
    private ImageButton wecharBtn, qqBtn, sinaBtn;
    private Activity activity;
    /**
     * Filled across callbacks: the snsId comes from the QQ login response, and the name and head
     * come from the QQ profile in mHandler.
     */
    private VodUserInfo vodUserInfo;
    /* 微信 */
    public static IWXAPI api;
    /* 新浪微博 */
    public static final String USER_SHOW = "https://api.weibo.com/2/users/show.json";
    /**
     * Read from storage in initView and replaced by whatever AuthListener parses from a Weibo
     * result.
     */
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    /* QQ */
    public static QQAuth mQQAuth;
    /**
     * The message codes mHandler switches on; only ON_COMPLETE does any work.
     */
    private static final int ON_COMPLETE = 0;
    private static final int ON_ERROR = 1;
    private static final int ON_CANCEL = 2;
    /**
     * Assigned on each QQ button click, just before both QQ SDK instances are created from it.
     */
    public static String mAppid;
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.ac_login);

        // Any sender of the "com.elritia.vod.finish" action can close this screen; the receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elritia.vod.finish");
        registerReceiver(broadcastReceiver, intentFilter);

        activity = this;
        // Pushed onto the shared activity stack here and removed again in onDestroy.
        VodApp.activities.push(this);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        // 注册到微信
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        vodUserInfo = new VodUserInfo();

        // 登录按钮
        wecharBtn = (ImageButton) findViewById(R.id.login_webchat_btn);
        wecharBtn.setOnClickListener(this);
        qqBtn = (ImageButton) findViewById(R.id.login_qq_btn);
        qqBtn.setOnClickListener(this);
        sinaBtn = (ImageButton) findViewById(R.id.login_sina_btn);
        sinaBtn.setOnClickListener(this);

        // 跳过链接
        findViewById(R.id.skip_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("登录", "跳过");
                MobclickAgent.onEvent(activity, "login", map_value);
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        });

        // Weibo authorization config with app key, redirect URL and a comma-separated scope list;
        // mSsoHandler below is built from it.
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.fm-app.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        mAccessToken = AccessTokenKeeper.readAccessToken(this);

    }

    @Override
    public void onClick(View v) {

        if (v == wecharBtn) {
            // Checks run in order, so the app must be installed before the API-support check is
            // reached; a request is sent only when both pass.
            if (!api.isWXAppInstalled()) {
                Toast.makeText(activity, "您还没有安装微信，请换一种登录方式吧!", Toast.LENGTH_SHORT).show();
            } else if (!api.isWXAppSupportAPI()) {
                Toast.makeText(activity, "您的微信版本太低，请下载最新版本!", Toast.LENGTH_SHORT).show();
            } else {
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("登录", "微信");
                MobclickAgent.onEvent(activity, "login", map_value);
                // 进行授权登录
                api.registerApp("YOUR_WECHAT_APP_ID");
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state is the current time in milliseconds as a decimal string, so successive
                // requests carry different values.
                req.state = System.currentTimeMillis() + "";
                api.sendReq(req);
            }
        } else if (v == qqBtn) {
            Map<String, String> map_value = new HashMap<String, String>();
            map_value.put("登录", "QQ");
            MobclickAgent.onEvent(activity, "login", map_value);
            mAppid = "YOUR_QQ_APP_ID";
            mQQAuth = QQAuth.createInstance(mAppid, activity);
            mTencent = Tencent.createInstance(mAppid, activity);

            // A click with no valid QQ session starts login; a click with a valid session only
            // logs out and starts no login.
            if (!mQQAuth.isSessionValid()) {
                IUiListener listener = new LoginBaseUiListener() {
                    @Override
                    protected void doComplete(JSONObject values) {
                        // The activity is finished before the profile request starts; the profile
                        // result still arrives later through mHandler.
                        finish();
                        overridePendingTransition(R.anim.stay, R.anim.stay);
                        getUserInfo();
                    }

                };
                mQQAuth.login(activity, "all", listener);
            } else {
                mQQAuth.logout(activity);
            }
        } else if (v == sinaBtn) {
            Map<String, String> map_value = new HashMap<String, String>();
            map_value.put("登录", "新浪");
            MobclickAgent.onEvent(activity, "login", map_value);
            // The result comes back through onActivityResult, which forwards it to mSsoHandler so
            // that AuthListener fires.
            mSsoHandler.authorize(new AuthListener());
        }
    }

    /**
     * 获取 QQ 用户信息
     */
    private void getUserInfo() {
        // Builds the profile request from the token held by mQQAuth; BaseUIListener hands the
        // response to mHandler.
        UserInfo mInfo = new UserInfo(activity, mQQAuth.getQQToken());
        mInfo.getUserInfo(new BaseUIListener(activity, "get_simple_userinfo", mHandler));
    }

    /**
     * Base QQ callback: onComplete parses the response text, reads "openid" into vodUserInfo and
     * then calls doComplete with the response. A missing openid is printed and skipped, and
     * doComplete still runs. Error and cancel do nothing.
     */
    private class LoginBaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            try {
                JSONObject object = new JSONObject(response.toString());
                vodUserInfo.setSnsId(object.getString("openid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // Forwarded only when the handler exists, so the Weibo SSO result can reach
            // AuthListener.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        overridePendingTransition(R.anim.stay, R.anim.stay);
        // The screen closes after any activity result, whatever the request or result code.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaves the activity stack and drops the receiver before the superclass teardown.
        VodApp.activities.remove(this);
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.stay);
    }

    /**
     * Closes the screen with the "stay" animation on both sides whenever the finish action
     * arrives.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
    };

    /**
     * 微博认证授权回调类。
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The screen closes first; token parsing and the profile load continue afterward.
            finish();
            overridePendingTransition(R.anim.stay, R.anim.stay);
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid session is saved and used to load the profile.
            if (mAccessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);
                // For token "abc" and uid "123", the URL is USER_SHOW +
                // "?access_token=abc&uid=123".
                new LoadUserAsyn().execute(USER_SHOW + "?access_token="
                        + mAccessToken.getToken()
                        + "&uid" + "=" + values.getString("uid"));
            } else {
                String code = values.getString("code");
                String message = "授权失败!";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWeiboException(WeiboException e) {

        }
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity;
     * handleMessage runs there and can update state and send broadcasts.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_COMPLETE:
                    JSONObject response = (JSONObject) msg.obj;
                    try {
                        // Both keys must exist; if either is missing, the catch below skips the
                        // save, broadcast and sync.
                        vodUserInfo.setName(response.getString("nickname")); // 设置用户昵称
                        vodUserInfo.setHead(response.getString("figureurl_qq_2")); // 设置用户头像

                        // 保存到本地，进行同步
                        SharedPre.saveUserInfo(activity, new String[] {
                                vodUserInfo.getName(), vodUserInfo.getHead(), "2"
                        });
                        // Sends the new name and avatar to any receivers listening for the
                        // user-info update action.
                        Intent intent = new Intent("com.elritia.vod.update.userinfo");
                        intent.putExtra("name", vodUserInfo.getName());
                        intent.putExtra("img", vodUserInfo.getHead());
                        sendBroadcast(intent);
                        // Argument order must match UserAsyn: URL, name, head, then snsId.
                        new UserAsyn().execute("http://a.vod.fm-app.example/u.do?m=qqSync", vodUserInfo.getName(),
                                vodUserInfo.getHead(),
                                vodUserInfo.getSnsId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ON_ERROR:
                    break;
                case ON_CANCEL:
                    break;
            }
        };
    };

    /**
     * Loads the Weibo profile with a GET request off the main thread. onPostExecute reads "name",
     * "avatar_large" and "id", then saves, broadcasts and syncs as in the QQ path. A null result
     * does nothing, and a missing key stops the rest through the catch.
     */
    class LoadUserAsyn extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return new HttpCon().getHttpGetReponse(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            String name, img, id;
            if (result != null) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    name = object.getString("name");
                    img = object.getString("avatar_large");
                    id = object.getString("id");
                    // 保存到本地，进行同步
                    SharedPre.saveUserInfo(activity, new String[] {
                            name, img, "1"
                    });
                    Intent intent = new Intent("com.elritia.vod.update.userinfo");
                    intent.putExtra("name", name);
                    intent.putExtra("img", img);
                    sendBroadcast(intent);
                    new UserAsyn().execute("http://a.vod.fm-app.example/u.do?m=sinaSync", name, img, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Posts name, head and snsId along with a "v" field: the MD5 of the salt followed by name,
     * head and snsId, concatenated in that order. For name "a", head "b" and snsId "c", "v" is the
     * MD5 of the salt plus "abc". The response string is then passed to AcMan.startLikeAc.
     */
    class UserAsyn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return new HttpCon().getHttpPostReponse(params[0], new Parmas("name", params[1]),
                    new Parmas("head", params[2]), new Parmas("snsId", params[3]),
                    new Parmas("v", Tools.MD5("YOUR_SIGN_SALT" + params[1]
                            + params[2] + params[3])));
        }

        @Override
        protected void onPostExecute(String result) {
            AcMan.startLikeAc(LoginActivity.this, result);
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports activity start and stop to the NBS state monitor, paired with onStop.
        NBSApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NBSApplicationStateMonitor.getInstance().activityStopped();
    }

}
