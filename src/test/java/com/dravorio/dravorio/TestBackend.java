package com.dravorio.dravorio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.api.ServiceApi;
import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.ObjectFileStore;

import http.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in backend on a free loopback port, and waiting for HTTP replies. */
public final class TestBackend {

    /** Starts the stand-in backend and points the app's API base and OSS bucket at it. */
    public static Backend start() throws IOException {
        Backend backend = Backend.start(0);
        System.setProperty("dravorio.api.base", "http://127.0.0.1:" + backend.port() + Backend.PREFIX);
        System.setProperty("dravorio.oss.base", "http://127.0.0.1:" + backend.port() + "/oss/media-bucket/");
        return backend;
    }

    /** Runs the main looper until the condition holds (replies arrive from a background thread). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the condition");
    }

    /** Makes an account through the backend's own captcha and register routes. */
    public static void register(Backend backend, String mobile, String password) throws IOException {
        post(backend, "sms/generCaptcha", "mobile=" + mobile);
        post(backend, "auth/register", "mobile=" + mobile + "&password=" + password
                + "&captcha=" + backend.captcha(mobile));
    }

    /** Signs the app in as the user, as the login screen leaves it: the session cookie, then login_userInfo.dat. */
    public static UserInfo signIn(String mobile, String password) {
        final Context app = RuntimeEnvironment.getApplication();
        final String[] body = new String[1];
        ServiceApi.login(app, mobile, password, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                ServiceApi.getUserInfo(app, new HttpCallback() {
                    @Override
                    public void onSuccess(String user) {
                        body[0] = user;
                    }
                });
            }
        });
        waitFor(() -> body[0] != null);
        UserInfo user = new UserInfo();
        try {
            user.fillFromJson(new JSONObject(body[0]));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        ObjectFileStore.writeObjectToFile(app, "login_userInfo.dat", user);
        return user;
    }

    /** POSTs a form to the backend and returns the status. */
    public static int post(Backend backend, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port()
                + Backend.PREFIX + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.readAllBytes();
        }
        return status;
    }

    /** The message of the alert dialog shown last, or null (also while a progress dialog is the last). */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The class name of the next screen the activity started, or null. */
    public static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
