/*
 * Replays a cached sign-in. It reads which login method is stored in the private app_login_cache
 * preferences and repeats that login against the server through ServiceApi. The QQ and Weibo
 * branches first restore their session from LoginCache, while the mobile branch uses the saved
 * number and password. Every branch reports to the one shared loginCallback, which clears the
 * progress dialog and shows any error on the activity most recently passed to autoLogin.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import http.HttpCallback;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import exception.HttpException;

public class AutoLogin {
    /**
     * Overwritten on each autoLogin call and read later by loginCallback.onError for its toast. It
     * stays null until autoLogin has run once.
     */
    private static Activity activity;

    public static void autoLogin(Activity activity) {
        AutoLogin.activity = activity;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("app_login_cache",Activity.MODE_PRIVATE);
        // An empty or unrecognised login_type matches no branch, so nothing is sent and the
        // callback never fires.
        String type = sharedPreferences.getString("login_type","");

        if(type.equals("qq_login")) {
            DravorioBaseActivity.qqTencent = LoginCache.getQqToken(activity);
            // The restored QQ session only decides whether to send; the uid and token actually
            // sent come from the preferences in loginWithQq.
            if(DravorioBaseActivity.qqTencent != null && DravorioBaseActivity.qqTencent.isSessionValid()) {
                loginWithQq(sharedPreferences, activity, loginCallback);
            }
        } else if(type.equals("sina_weibo_login"))  {
            DravorioBaseActivity.weiboToken = LoginCache.getSinaToken(activity);
            if(DravorioBaseActivity.weiboToken.isSessionValid()) {
                // The auth info and SSO handler are stored in static fields of the base activity,
                // replacing any earlier instances, before the server login is sent.
                DravorioBaseActivity.weiboAuthInfo = new AuthInfo(activity,
                        "YOUR_WEIBO_APP_KEY",
                        "https://api.weibo.com/oauth2/default.html",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                DravorioBaseActivity.weiboSsoHandler = new SsoHandler(activity, DravorioBaseActivity.weiboAuthInfo);
                ServiceApi.weiboLogin(activity, DravorioBaseActivity.weiboToken.getToken(),loginCallback);
            }
        } else if(type.equals("mobile_login")) {
            // show progress
            UiUtils.showProgressDialog(activity,"连接服务失败，正在重新连接...");
            // Only this branch shows a dialog, but the callback dismisses on both response and
            // error whichever branch ran.
            loginWithMobile(sharedPreferences,activity,loginCallback);
        }
    }

    private static void loginWithQq(SharedPreferences sharedPreferences,Context context,HttpCallback callback) {
        String appid = "YOUR_QQ_APP_ID";
        String uid = sharedPreferences.getString("uid","");
        String token = sharedPreferences.getString("access_token","");
        ServiceApi.qqLogin(context, appid, uid, token, callback);
    }

    private static void loginWithMobile(SharedPreferences sharedPreferences,Context context,HttpCallback callback) {
        ServiceApi.login(context,
                sharedPreferences.getString("mobile_number",""),
                sharedPreferences.getString("mobile_password",""),
                callback);
    }

    /**
     * Static fields are initialised when the class loads, so this callback exists before any
     * autoLogin call. onError shows an empty toast when the exception carries no message.
     */
    private static HttpCallback loginCallback = new HttpCallback() {
        @Override
        public void onError(HttpException exception, int responseCode, Exception e) {
            UiUtils.dismissProgressDialog();
            UiUtils.showToast(activity, e.getMessage() != null ? e.getMessage() : "");
        }

        @Override
        public void onResponse(String content) {
            UiUtils.dismissProgressDialog();
        }
    };

}
