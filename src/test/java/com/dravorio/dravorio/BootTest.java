/*
 * Tests the boot screen's relaunch path against a backend that each test starts, holding the
 * single user 13700000003 with password secret3. Each case stores either a mobile login or a QQ
 * token in LoginCache and turns on password remembering. It then starts BootActivity with to_page
 * 2, waits for the activity that BootActivity launches, and checks whether that is Home or Login.
 * The saved password, or the token's expiry, decides which one it is.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start with a saved login: BootActivity logs in again and opens Home, or Login when that fails. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A new backend is started for every test, and tearDown stops it so no sessions or users
        // carry over from one case to the next.
        backend = TestBackend.start();
        TestBackend.register(backend, "13700000003", "secret3");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Intent bootWithSavedLogin(String password) {
        LoginCache.saveMobileLogin(RuntimeEnvironment.getApplication(), "13700000003", password);
        return boot();
    }

    private Intent boot() {
        // The remember flag is set before every boot, the QQ case included, so the cases differ
        // only in the credentials they saved.
        LoginCache.setRememberPassword(RuntimeEnvironment.getApplication(), true);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class,
                new Intent().putExtra("to_page", 2)).setup().get();
        // The next activity can be started after setup returns, so the test polls with peek, which
        // leaves it in place, and then get takes it.
        waitFor(() -> shadowOf(boot).peekNextStartedActivity() != null);
        return shadowOf(boot).getNextStartedActivity();
    }

    @Test
    public void savedLoginOpensHomeWithTheUserFromTheServer() {
        Intent started = bootWithSavedLogin("secret3");
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The to_page value of 2 handed to BootActivity must arrive on Home unchanged.
        assertEquals(2, started.getIntExtra("to_page", 0));
        UserInfo user = (UserInfo) ObjectFileStore.readObjectFromFile(RuntimeEnvironment.getApplication(),
                "login_userInfo.dat");
        assertEquals("13700000003", user.getMobile());
    }

    @Test
    public void savedQqTokenLogsInWithThatQqAccount() throws Exception {
        LoginCache.saveQqToken(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("access_token", "T0KEN").put("expires_in", "3600").put("openid", "OPENID1"));
        assertEquals(HomeActivity.class.getName(), boot().getComponent().getClassName());
        UserInfo user = (UserInfo) ObjectFileStore.readObjectFromFile(RuntimeEnvironment.getApplication(),
                "login_userInfo.dat");
        assertEquals("OPENID1", user.getQqId());
    }

    @Test
    public void failedSavedLoginOrExpiredQqTokenGoesToLogin() throws Exception {
        // A password that differs from the registered secret3 must lead to Login. After that, a QQ
        // token whose expires_in is -1 must lead to Login as well.
        Intent started = bootWithSavedLogin("changed");
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginCache.saveQqToken(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("access_token", "T0KEN").put("expires_in", "-1").put("openid", "OPENID1"));
        assertEquals(LoginActivity.class.getName(), boot().getComponent().getClassName());
    }
}
