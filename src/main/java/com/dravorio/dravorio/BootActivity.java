/*
 * Splash screen that waits about a second, then restores a remembered login and routes the user
 * onward. LoginCheckTask reads the login cache, picks the QQ, Weibo or mobile path from the stored
 * login type, and starts a server login; each login callback asks for the user info on success,
 * and userInfoCallback stores it and opens HomeActivity. A missing or invalid session, a failed
 * request or a parse error ends in LoginActivity instead. Callback errors reach the screen through
 * messageHandler, and the QQ and Weibo objects live in the static fields shared with
 * DravorioBaseActivity.
 */
package com.dravorio.dravorio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import app.model2.UserInfo;

import app.api.ServiceApi;

import http.HttpCallback;

import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.LoginActivity;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.utils.NetworkHelper;

import exception.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends DravorioBaseActivity {
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * callbacks post code 100 with a text to get it shown as a toast, and any other code is
	 * ignored.
	 */
	Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                    
                case 100: {
                    UiUtils.showToast(BootActivity.this, String.valueOf(msg.obj));
                    break;
               }
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        // The login check starts before the fullscreen flags are set; its one-second wait in the
        // background leaves time for the screen setup below.
        LoginCheckTask task = new LoginCheckTask();
        task.execute();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The base-class version of this hook has an empty body, so here it changes nothing.
        setSystemUiVisibility(findViewById(R.id.root_view));
	}
    
	/**
	 * Runs the whole routing decision off the main thread and returns no result; every branch ends
	 * by starting a login request or an activity.
	 */
	class LoginCheckTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
            try {
                // Keeps the splash visible for at least one second before any routing; an
                // interrupt only prints the trace and carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean rememberPassword = LoginCache.isRememberPassword(BootActivity.this);
            if (rememberPassword) {
                // getLoginType returns an empty string when none is stored, which matches no
                // branch and leads to goToLogin.
                String loginType = getLoginType();
                if (loginType.equals("qq_login")) {
                // The restored QQ session goes into the static field shared by all activities; a
                // null or expired one sends the user to login.
                DravorioBaseActivity.qqTencent = LoginCache.getQqToken(
                        BootActivity.this);
                if (qqTencent != null && qqTencent.isSessionValid()) {
                    loginWithToken();
                } else {
                    goToLogin();
                }
                } else if (loginType.equals("sina_weibo_login")) {

                    // The Weibo token also goes into a shared static field, and the auth objects
                    // are built before the request; only a valid session is sent, through the same
                    // tokenCallback as QQ.
                    weiboToken = LoginCache.getSinaToken(BootActivity.this);
                    if (weiboToken.isSessionValid()) {
                        weiboAuthInfo = new AuthInfo(BootActivity.this, "",
                                "https://api.weibo.com/oauth2/default.html",
                                "email,direct_messages_read,direct_messages_write,"
                                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                                + "follow_app_official_microblog,invitation_write");
                        weiboSsoHandler = new SsoHandler(BootActivity.this,
                                weiboAuthInfo);
                        ServiceApi.weiboLogin(BootActivity.this, weiboToken.getToken(),
                                tokenCallback);
                    } else {
                        goToLogin();
                    }
                } else if (loginType.equals("mobile_login")) {
                    loginWithMobile();
                } else {
                    goToLogin();
                }
            } else {
                // Without remember-password the user goes straight to LoginActivity, the same as
                // goToLogin.
                Intent intent = new Intent(BootActivity.this, LoginActivity.class);
                startActivity(intent);
                BootActivity.this.finish();
            }
			return null; 
		}

	}
	
	/**
	 * Shared by the QQ and Weibo logins: success chains into getUserInfo, failure posts the
	 * exception text, or an empty string when it has none, for a toast and returns to login.
	 */
	private HttpCallback tokenCallback = new HttpCallback() {

        @Override
        public void onFailure(HttpException error, int status,
                Exception exception) {
            Message.obtain(messageHandler, 100, exception.getMessage() == null ? ""
                    : exception.getMessage()).sendToTarget();
            goToLogin();
        }

        @Override
        public void onSuccess(String response) {
            ServiceApi.getUserInfo(BootActivity.this, userInfoCallback);
        }
    };
    
    private void loginWithToken() {
            // Missing uid or access_token keys become empty strings and are sent as they are.
            SharedPreferences sp = getLoginCache();
            String uid = sp.getString("uid", "");
            String access_token = sp.getString("access_token", "");
            ServiceApi.qqLogin(BootActivity.this, "", uid, access_token, tokenCallback);
            
    }
    
    /**
     * Last step of every login path: the response becomes a UserInfo, is saved to
     * login_userInfo.dat, and HomeActivity opens.
     */
    HttpCallback userInfoCallback = new HttpCallback() {

        @Override
                public void onFailure(
                        HttpException error,
                        int status, Exception exception) {
            Message.obtain(messageHandler, 100, exception.getMessage() == null ? ""
                    : exception.getMessage()).sendToTarget();
            goToLogin();
                }

        @Override
                public void onSuccess(String response) {
                    UserInfo userInfo = new UserInfo();
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(response);
                        userInfo.fillFromJson(jsonObj);
                        ObjectFileStore.writeObjectToFile(BootActivity.this, "login_userInfo.dat",
                                userInfo);
                        // Reuses the launching intent so any extras it carried reach HomeActivity;
                        // finishing keeps back navigation from returning to the splash.
                        Intent intent = getIntent();
                        intent.setClass(BootActivity.this, HomeActivity.class);
                        startActivity(intent); 
                        BootActivity.this.finish();
                        
                    } catch (JSONException e) {
                        // A response that is not valid JSON shows a parse-failure toast and falls
                        // back to login.
                        UiUtils.showToast(BootActivity.this, "用户信息解析失败");
                        goToLogin();
                    }
                }
            };
            
    /**
     * Same flow as tokenCallback, but double quotes are stripped from the error text before it is
     * shown.
     */
    HttpCallback mobileLoginCallback = new HttpCallback() {

    	@Override
    	public void onFailure(HttpException error, int status, Exception exception) {
    		Message.obtain(messageHandler, 100, (exception.getMessage() == null ? "" : exception.getMessage()).replace("\"", "")).sendToTarget();
    		goToLogin();
    	}

    	@Override
    	public void onSuccess(String response) {
    		ServiceApi.getUserInfo(BootActivity.this, userInfoCallback);
    	}
    };
    
    private void loginWithMobile() {
            // Without a network no request is made, and LoginActivity is told so through the
            // extra_network_state extra.
            if (NetworkHelper.isNetworkAvailable(this)) {
                SharedPreferences sp = getLoginCache();
                String mobile_number = sp.getString("mobile_number", "");
                String mobile_password = sp.getString("mobile_password", "");
                ServiceApi.login(this, mobile_number, mobile_password, mobileLoginCallback);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("extra_network_state", "extra_network_unconnect");
                startActivity(intent);
                finish();
            }
    }
    
    /**
     * finish() removes the splash so pressing back from the login screen does not return to it.
     */
    private void goToLogin() {
        Intent intent = new Intent(BootActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    

}
