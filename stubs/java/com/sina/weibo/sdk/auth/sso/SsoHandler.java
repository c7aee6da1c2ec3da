// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler: a sign-in service with no
// Weibo app or web page behind it; authorize() grants at once, for one Weibo account per device.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /**
     * Answers on the main thread with uid, access_token ("uid:random", so the server can tell
     * whose token it is), refresh_token and expires_in (seconds).
     */
    public void authorize(final WeiboAuthListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("weibo_sdk_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (UUID.randomUUID().getLeastSignificantBits() >>> 34));
            prefs.edit().putString("uid", uid).commit();
        }
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", uid + ":" + UUID.randomUUID());
        values.putString("refresh_token", UUID.randomUUID().toString());
        values.putString("expires_in", "2592000");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The stand-in answers in authorize(); nothing comes back through an activity result. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
