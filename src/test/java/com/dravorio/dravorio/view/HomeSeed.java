package com.dravorio.dravorio.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.animation.Animation;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.TestBackend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** Data for the home tests, made through the stand-in backend's own routes, and the app's login. */
final class HomeSeed {

    final Backend backend;

    HomeSeed(Backend backend) {
        this.backend = backend;
    }

    /** Registers a user and returns the session cookie of its login. */
    String user(String mobile) throws IOException {
        TestBackend.register(backend, mobile, "pw" + mobile);
        return call(null, "auth/login", "mobile=" + mobile + "&password=pw" + mobile);
    }

    long id(String cookie) throws Exception {
        return new JSONObject(call(cookie, "auth/getUserInfo", "")).getLong("userId");
    }

    /** Posts a video as the user; returns its post id. */
    long video(String cookie, String title, int privateFlag) throws Exception {
        return new JSONObject(call(cookie, "video/uploadVideo", "title=" + title + "&videoUrl=http://v/" + title
                + ".mp4&imageUrl=&timeLong=3&privateFlag=" + privateFlag)).getLong("id");
    }

    /** Each follows the other. */
    void friends(String a, String b) throws Exception {
        call(a, "follow/addFollow", "userId=" + id(b));
        call(b, "follow/addFollow", "userId=" + id(a));
    }

    /** One request with the session cookie (null = none); a login returns the new cookie instead of the body. */
    String call(String cookie, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port()
                + Backend.PREFIX + path).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(path, 200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        String set = c.getHeaderField("Set-Cookie");
        return set != null ? set.split(";")[0] : body.toString("UTF-8");
    }

    /** Logs the app in as the user, as LoginActivity does: session, then login_userInfo.dat. */
    static UserInfo appLogin(String mobile) {
        UserInfo user = TestBackend.signIn(mobile, "pw" + mobile);
        skipGuides();
        return user;
    }

    /** A finger pulling a SwipeRefreshLayout down from its top. */
    static void pull(SwipeRefreshLayout view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 60; y <= 1000; y += 50)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
        // the spinner's animation ends as frames are drawn, which this host does not do: end it
        try {
            Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            end.setAccessible(true);
            ((Animation.AnimationListener) end.get(view)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A returning user: the first-run guides were seen. */
    static void skipGuides() {
        SharedPreferences.Editor guides = RuntimeEnvironment.getApplication().getSharedPreferences("GUIDE_SETTING", 0).edit();
        for (int i = 1; i <= 8; i++)
            guides.putBoolean("guide_" + i, false);
        guides.commit();
    }

    /** Lets replies in flight arrive (about half a second). */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
