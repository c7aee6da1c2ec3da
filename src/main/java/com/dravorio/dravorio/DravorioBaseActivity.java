/*
 * Common base for the app's activities. Each instance registers with ActivityStack on create,
 * removes its class on destroy, and reports pause and resume to the push library. Static fields
 * hold the QQ and Weibo login objects for the whole process, filled by the boot screen and reset
 * by clearLoginSession, and both login-cache helpers read the same app_login_cache preferences
 * file. It also offers an image listener that fades an image in the first time its URL is shown,
 * and a helper that hides the soft keyboard.
 */
package com.dravorio.dravorio;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cn.jpush.android.api.JPushInterface;

import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.LoginCache;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import httpclient.HttpClientFactory;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DravorioBaseActivity extends FragmentActivity {

	/**
	 * Static, so every activity sees the same session objects; they stay null until a login path
	 * sets them.
	 */
	public static Tencent qqTencent;
    public static AuthInfo weiboAuthInfo;
    public static Oauth2AccessToken weiboToken;
    public static SsoHandler weiboSsoHandler;
    public static boolean loginStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before content is set, so subclasses call super.onCreate
        // before setContentView, as the ones here do.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStack.addActivity(this);
    }

    public SharedPreferences getLoginCache() {
        return getSharedPreferences("app_login_cache",
                Activity.MODE_PRIVATE);
    }

    public String getLoginType() {
        return getSharedPreferences("app_login_cache",
                Activity.MODE_PRIVATE).getString("login_type", "");
    }

    /**
     * Only the first valid session is reset, Weibo before QQ: a Weibo token is replaced by an
     * empty one, a QQ session is logged out and replaced by a fresh instance; the cache is then
     * cleared in every case.
     */
    public void clearLoginSession() {
        if (weiboToken != null && weiboToken.isSessionValid()) {
            LoginCache.clearLogin(getApplicationContext());
            weiboToken = new Oauth2AccessToken();
        } else if (qqTencent != null && qqTencent.isSessionValid()) {
            qqTencent.logout(getApplicationContext());
            qqTencent = Tencent.createInstance("", getApplicationContext());
        }
        LoginCache.clearLogin(getApplicationContext());
        // a new cookie jar: the server session is no longer sent
        HttpClientFactory.init(getApplicationContext());
    }

    /**
     * On a later load of an already shown URL the image appears without the 500 ms fade.
     */
    public static class ImageLoadListener extends SimpleImageLoadingListener {

        // Shared across listeners so each image fades in only the first time it is shown
        static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The view given to the image loader must be an ImageView, or this cast throws.
                ImageView imageView = (ImageView) view;
                // contains scans the list in order, so its cost grows with the number of URLs
                // shown.
                boolean firstDisplay = !shownUrls.contains(uri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(uri);
                }
            }
        }
        
    }
    /**
     * Empty hook; BootActivity passes its root view here, and a subclass can override it to change
     * system UI flags.
     */
    public void setSystemUiVisibility(View view) {
    }
    
    public void closeInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Service.INPUT_METHOD_SERVICE);
        // isActive only reports whether the input method is active; the keyboard is hidden through
        // the window token of the given view.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        JPushInterface.onResume(this);
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes by class, not by instance.
        ActivityStack.removeActivity(this.getClass());
    }
    
}
