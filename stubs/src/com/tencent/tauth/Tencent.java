// Stand-in for Tencent QQ SDK's Tencent entry point (sign-in goes through QQAuth).
package com.tencent.tauth;

import android.content.Context;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }
}
