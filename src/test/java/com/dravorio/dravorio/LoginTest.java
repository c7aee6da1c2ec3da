/*
 * Drives LoginActivity through its buttons against a backend that each test starts with the user
 * 13800000001 and password secret1. The tests check where each login leads, what ends up in
 * login_userInfo.dat and in LoginCache, and which alert the user sees on bad input or when there
 * is no network. One case points the API base at a local HttpServer to inspect the raw login and
 * reset-password requests. Another feeds a 401 answer into AutoLogin and checks that it logs in
 * again.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.alertMessage;
import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.LoginActivity;

import exception.HttpException;
import http.HttpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        // qqTencent and weiboToken are static fields on DravorioBaseActivity that outlive a single
        // test, so they are cleared before each one to keep an earlier sign-in from leaking in.
        DravorioBaseActivity.qqTencent = null;
        DravorioBaseActivity.weiboToken = null;
        TestBackend.register(backend, "13800000001", "secret1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a fully set-up LoginActivity and fills in both fields without pressing anything,
     * which leaves the checkbox and the button to each test.
     */
    private LoginActivity loginWith(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        return activity;
    }

    /**
     * Reads back the user object that a successful login stores, from the same file name BootTest
     * reads.
     */
    private static UserInfo savedUser(Context context) {
        return (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
    }

    @Test
    public void mobileLoginOpensHomeAndRememberedPasswordFillsTheFieldsNextTime() {
        LoginActivity activity = loginWith("13800000001", "secret1");
        ((CheckBox) activity.findViewById(R.id.cb_remember_password)).setChecked(true);
        activity.findViewById(R.id.btn_mobile_login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), nextStarted(activity));
        assertEquals("13800000001", savedUser(activity).getMobile());

        // A new activity reading the cache shows that the remembered mobile number and password
        // outlive the first activity.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", ((EditText) next.findViewById(R.id.input_mobile)).getText().toString());
        assertEquals("secret1", ((EditText) next.findViewById(R.id.input_password)).getText().toString());
    }

    @Test
    public void emptyFieldsAreNamedAndWrongPasswordShowsTheServerMessage() {
        LoginActivity activity = loginWith("", "secret1");
        activity.findViewById(R.id.btn_mobile_login).performClick();
        // An empty mobile number is caught on the click itself, and the alert names the missing
        // field using the app's own string resource.
        assertEquals(activity.getString(R.string.mobile_not_input), alertMessage());
        ((EditText) activity.findViewById(R.id.input_mobile)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.input_password)).setText(" ");
        // A password made of a single space is reported as not entered, exactly like an empty one.
        activity.findViewById(R.id.btn_mobile_login).performClick();
        assertEquals(activity.getString(R.string.password_not_input), alertMessage());

        ((EditText) activity.findViewById(R.id.input_password)).setText("wrong1");
        activity.findViewById(R.id.btn_mobile_login).performClick();
        // A wrong password does reach the server. The alert then shows the message text from the
        // server's answer, and no activity is started.
        waitFor(() -> "手机号或密码错误".equals(alertMessage()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkNoRequestIsSentAndTheMessageShows() {
        ConnectivityManager cm = (ConnectivityManager) Robolectric.setupActivity(LoginActivity.class)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Networking is switched off before the tested activity is built. The backend's
        // still-empty session list proves that the click sent nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = loginWith("13800000001", "secret1");
        activity.findViewById(R.id.btn_mobile_login).performClick();
        waitFor(() -> "当前无网络可用，请检查网络连接".equals(alertMessage()));
        assertTrue(backend.store.sessions.isEmpty());
    }

    @Test
    public void qqAndWeiboSignInLogInThroughTheServer() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_login_qq).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), nextStarted(activity));
        // The QQ login has to record its type and a uid in the activity's cache, and that uid must
        // equal the qqId in the user the server returned.
        assertEquals("qq_login", activity.getLoginType());
        assertEquals(activity.getLoginCache().getString("uid", ""), savedUser(activity).getQqId());

        // A second activity repeats the same check for Weibo, whose uid has to match weiboId
        // instead.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        second.findViewById(R.id.btn_login_sina_weibo).performClick();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), nextStarted(second));
        assertEquals("sina_weibo_login", second.getLoginType());
        assertEquals(second.getLoginCache().getString("uid", ""), savedUser(second).getWeiboId());
    }

    @Test
    public void answer401LogsInAgainThroughAutoLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginCache.saveMobileLogin(activity, "13800000001", "secret1");
        // Records one entry per answer, in the order the answers arrive: 200 for a success, or the
        // status of the failure.
        final List<Integer> statuses = new ArrayList<>();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                statuses.add(200);
            }

            @Override
            public void onFailure(HttpException error, int status, Exception e) {
                statuses.add(status);
                // Only a 401 triggers AutoLogin, which signs in again with the mobile number and
                // password saved above.
                if (status == 401)
                    AutoLogin.autoLogin(activity);
            }
        };
        // The first call has no session and gets a 401. Once AutoLogin has created a session on
        // the backend, the same call succeeds, which gives the list [401, 200].
        ServiceApi.getUserInfo(activity, callback);
        waitFor(() -> !backend.store.sessions.isEmpty());
        ServiceApi.getUserInfo(activity, callback);
        waitFor(() -> statuses.size() == 2);
        assertEquals(List.of(401, 200), statuses);

        // With a changed saved password the automatic login fails. A toast must appear and the
        // latest dialog must already be closed.
        LoginCache.saveMobileLogin(activity, "13800000001", "changed");
        AutoLogin.autoLogin(activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordIsKeptOnlyWhenRememberedAndSentOnlyInThePostBody() throws Exception {
        LoginActivity activity = loginWith("13800000001", "secret1");
        activity.findViewById(R.id.btn_mobile_login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Without the remember box checked, the stored password is an empty string. The default of
        // ? would show up only if the key were missing altogether.
        assertEquals("", activity.getLoginCache().getString("mobile_password", "?"));

        List<String> seen = new ArrayList<>();
        // A loopback server on a free port (0) records the method, URI and body of every request
        // and answers 200 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = System.getProperty("dravorio.api.base");
        // Points the API at the recording server through the system property. The finally block
        // restores the old base so that later calls reach the backend again.
        System.setProperty("dravorio.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ServiceApi.login(activity, "13800000001", "secret1", new HttpCallback() {});
            ServiceApi.resetPassword(activity, "13800000001", "secret1", "1234", new HttpCallback() {});
            waitFor(() -> seen.size() == 2);
        } finally {
            System.setProperty("dravorio.api.base", base);
            server.stop(0);
        }
        for (String request : seen) {
            // Each request must be a POST that carries password=secret1 in its body. The URI,
            // which is the second space-separated field of the record, must not contain the
            // password.
            assertTrue(request, request.startsWith("POST ") && request.contains("password=secret1"));
            assertFalse(request, request.split(" ")[1].contains("secret1"));
        }
    }
}
