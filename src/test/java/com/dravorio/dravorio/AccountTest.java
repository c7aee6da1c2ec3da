/*
 * Robolectric tests that drive the register and reset-password screens against a TestBackend,
 * started fresh for each test and stopped after it. Each test fills the mobile and password
 * fields, asks for a captcha through the screen and reads the captcha the backend recorded. It
 * then checks the outcome by logging in directly against the backend.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.alertMessage;
import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.ForgetPasswordActivity;
import com.dravorio.dravorio.view.LoginActivity;
import com.dravorio.dravorio.view.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register and reset a password with an SMS captcha, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String MOBILE = "13900000002";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the form and asks for a captcha; answers the captcha the backend texted. */
    private String fillWithCaptcha(Activity activity, String password) {
        type(activity, R.id.input_mobile, MOBILE);
        type(activity, R.id.input_password, password);
        type(activity, R.id.input_password_confirm, password);
        activity.findViewById(R.id.btn_get_captcha).performClick();
        // The captcha request is asynchronous; waiting until the backend holds one for the number
        // keeps the test from reading null.
        waitFor(() -> backend.captcha(MOBILE) != null);
        return backend.captcha(MOBILE);
    }

    private int login(String password) throws Exception {
        // Returns the HTTP status of a direct login: 200 when the password works, 400 when it does
        // not.
        return TestBackend.post(backend, "auth/login", "mobile=" + MOBILE + "&password=" + password);
    }

    @Test
    public void registerWithSmsCaptchaThenLogIn() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.input_captcha, fillWithCaptcha(activity, "secret2"));
        activity.findViewById(R.id.cb_agree_terms).performClick();
        // Ticking the agreement box opens the service terms screen, which is checked before
        // submitting.
        assertEquals(ServiceClauseActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.btn_register_submit).performClick();
        // Submitting is asynchronous too; the login screen being started marks the end of
        // registration.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        assertEquals(200, login("secret2"));
    }

    @Test
    public void wrongCaptchaIsRefused() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String captcha = fillWithCaptcha(activity, "secret2");
        // Picks a code that cannot equal the real one, the other of two fixed values.
        type(activity, R.id.input_captcha, captcha.equals("111111") ? "222222" : "111111");
        activity.findViewById(R.id.cb_agree_terms).performClick();
        activity.findViewById(R.id.btn_register_submit).performClick();
        waitFor(() -> String.valueOf(alertMessage()).contains("验证码错误"));
        // A refused login shows that no account was created.
        assertEquals(400, login("secret2"));
    }

    @Test
    public void resetPasswordWithCaptchaReplacesTheOldOne() throws Exception {
        TestBackend.register(backend, MOBILE, "oldpass");
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(activity, R.id.input_captcha, fillWithCaptcha(activity, "newpass"));
        activity.findViewById(R.id.btn_reset_submit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        assertEquals(200, login("newpass"));
        // The old password is refused, so the reset replaced it rather than adding a second one.
        assertEquals(400, login("oldpass"));
    }
}
