// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (login and share parts): a sign-in and share
// service with no QQ app behind it; login() grants at once, for one QQ account per device; shares
// are kept in sharedToQQ/sharedToQzone and answered as done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Tencent {

    /** The params of every share to QQ / to QZone, oldest first. */
    public static final List<Bundle> sharedToQQ = Collections.synchronizedList(new ArrayList<Bundle>());
    public static final List<Bundle> sharedToQzone = Collections.synchronizedList(new ArrayList<Bundle>());

    private String openId;
    private String accessToken;
    private long expiresAt;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Answers on the main thread with access_token, expires_in (seconds) and openid. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("qq_sdk_stand_in", Context.MODE_PRIVATE);
        String openid = prefs.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid", openid).commit();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", openid);
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setOpenId(openid);
        setAccessToken(response.optString("access_token"), "7776000");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    /** expiresIn: seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresAt;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }

    /** Keeps the share (title, targetUrl, summary, imageUrl, ...) and answers done on the main thread. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        sharedToQQ.add(params);
        answerShared(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        sharedToQzone.add(params);
        answerShared(listener);
    }

    private static void answerShared(final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** Nothing is held between calls here. */
    public void releaseResource() {
    }
}
