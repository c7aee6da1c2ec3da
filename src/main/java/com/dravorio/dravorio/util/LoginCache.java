/*
 * Keeps the current login in one preferences file, app_login_cache. The Weibo and QQ paths share
 * the uid, access_token, expires_in and login_type keys, so saving one login overwrites the
 * other's token. The getters rebuild SDK token objects from those keys, and clearLogin wipes every
 * key, the remember-password flag included.
 */
package com.dravorio.dravorio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存登录信息
 * 
 */
public class LoginCache {
	/**
	 * save sina weibo token
	 * 
	 * @param token
	 */
	public static void saveSinaToken(Context context,
			Oauth2AccessToken token) {
		// Null context or token leaves the stored login unchanged.
		if (null == context || null == token) {
			return;
		}
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edt = pref.edit();
		// expires_in holds whatever getExpiresTime returns; getSinaToken puts it back unchanged.
		edt.putString("uid", token.getUid());
		edt.putString("access_token", token.getToken());
		edt.putLong("expires_in", token.getExpiresTime());
		edt.putString("login_type", "sina_weibo_login");
		edt.commit();
	}

	public static void saveQqToken(Context context, JSONObject obj) {
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edt = pref.edit();
		try {
			String accessToken = obj.getString("access_token");
			String expires = obj.getString("expires_in");
			String openID = obj.getString("openid");
			// Nothing is stored unless all three fields are non-empty; only JSONException is
			// caught, so a non-numeric expires_in throws NumberFormatException out of this method.
			if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openID)) {
				edt.putString("access_token", accessToken);
				// Turns the relative lifetime in seconds into an absolute time in ms: "7200"
				// becomes now + 7,200,000.
				edt.putLong("expires_in",
						System.currentTimeMillis() + Long.parseLong(expires)
								* 1000);
				edt.putString("uid", openID);
				edt.putString("login_type", "qq_login");
				edt.commit();
			}
		} catch (JSONException e) {
			Log.e("AppLog", e.getMessage() + "");
		}
	}

	public static void saveMobileLogin(Context context, String mobile,
			String password) {
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edt = pref.edit();
		// Writes only the mobile keys; any uid and token from an earlier social login stay in
		// place.
		edt.putString("login_type", "mobile_login");
		edt.putString("mobile_number", mobile);
		edt.putString("mobile_password", password);
		edt.commit();
	}

	/**
	 * get and return Sina weibo Token
	 * 
	 * @return Oauth2AccessToken
	 */
	public static Oauth2AccessToken getSinaToken(Context context) {
		if (null == context) {
			return null;
		}
		// Always returns a token object for a non-null context; with nothing stored its fields are
		// "" and 0.
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		SharedPreferences pref = getPreferences(context);
		accessToken.setUid(pref.getString("uid", ""));
		accessToken.setToken(pref.getString("access_token", ""));
		accessToken.setExpiresTime(pref.getLong("expires_in", 0));
		return accessToken;
	}

	public static Tencent getQqToken(Context context) {
		if (null == context) {
			return null;
		}
		Tencent qqTencent;
		SharedPreferences pref = getPreferences(context);
		String accessToken = pref.getString("access_token", "");
		// With no stored expiry the default -1 makes the remaining time negative, so null is
		// returned.
		long expires = pref.getLong("expires_in", -1);
		String openId = pref.getString("uid", "");
		// Remaining lifetime in whole seconds: an expiry 3,600,000 ms from now gives 3600.
		// Anything under one second rounds to 0 and counts as expired.
		long expire = (expires - System.currentTimeMillis()) / 1000;
		if (expire > 0) {
			qqTencent = Tencent.createInstance("", context);
			qqTencent.setOpenId(openId);
			qqTencent.setAccessToken(accessToken, String.valueOf(expire));
		} else {
			qqTencent = null;
		}
		return qqTencent;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("app_login_cache",
				Context.MODE_APPEND);
	}

	/**
	 * set if login remember password
	 * 
	 * @param context
	 * @param remember
	 */
	public static void setRememberPassword(Context context, boolean remember) {
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edt = pref.edit();
		edt.putBoolean("remember_password", remember);
		edt.commit();
	}

	public static boolean isRememberPassword(Context context) {
		SharedPreferences pref = getPreferences(context);
		return pref.getBoolean("remember_password", false);
	}

	/**
	 * clear login token
	 */
	public static void clearLogin(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edt = pref.edit();
		edt.clear();
		edt.commit();
	}
}
