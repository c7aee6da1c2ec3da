/*
 * Tests binding QQ, Weibo and a mobile number on the account screens. Each test uses a fresh local
 * backend and signs in through Session.login. Results are checked both on screen and in the
 * backend's stored user record through Session.stored. askCaptcha drives the mobile screen up to
 * the point where the backend has issued a captcha for the number.
 */
package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.view.AccountBindActivity;
import com.dravorio.dravorio.view.MobileBindActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Binding QQ, Weibo and a mobile number to the logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class AccountBindTest {

    private Backend backend;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        user = Session.login(backend, "13600000001");
        // These static fields outlive any one activity, so they are reset before each test to keep
        // an earlier test's values out.
        AccountBindActivity.accessToken = null;
        AccountBindActivity.tencentApi = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void qqAndWeiboAreBoundAndShownAsBound() {
        AccountBindActivity activity = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imv_bind_qq).getVisibility());
        activity.findViewById(R.id.imv_bind_qq).performClick();
        // Binding finishes asynchronously. A non-empty stored qqId shows the server side is done,
        // and the visible label then shows the screen caught up.
        waitFor(() -> !"".equals(Session.stored(backend, user).get("qqId")));
        waitFor(() -> activity.findViewById(R.id.tv_bind_qq).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.imv_bind_sina_weibo).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_bind_sina_weibo).getVisibility() == View.VISIBLE);
        assertFalse("".equals(Session.stored(backend, user).get("weiboId")));

        // A fresh screen reads the binding state again: bound rows are selected and their bind
        // buttons hidden, while the mobile row still opens MobileBindActivity.
        AccountBindActivity again = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.rl_bind_qq).isSelected());
        assertTrue(again.findViewById(R.id.rl_bind_sina).isSelected());
        assertEquals(View.GONE, again.findViewById(R.id.imv_bind_qq).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.imv_bind_sina_weibo).getVisibility());
        again.findViewById(R.id.imv_bind_mobile).performClick();
        assertEquals(MobileBindActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weiboBoundToAnotherUserLetsGoOfTheScreenAndCanBeTriedAgain() throws Exception {
        TestBackend.register(backend, "13600000002", "secret");
        // The Weibo id asserted at the end equals this uid, so the bind reads it from these
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("weibo_sdk_stand_in", 0).edit()
                .putString("uid", "1000000042").commit();
        Map<String, Object> other = backend.store.users.values().stream()
                .filter(u -> "13600000002".equals(u.get("mobile"))).findFirst().get();
        // Giving the other account the same weiboId makes the first bind a conflict.
        other.put("weiboId", "1000000042");
        AccountBindActivity activity = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        activity.findViewById(R.id.imv_bind_sina_weibo).performClick();
        // A latest dialog that exists but is no longer showing means the reply came back and the
        // screen was released.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        // Clearing the conflict lets a second tap on the same activity succeed.
        other.put("weiboId", "");
        activity.findViewById(R.id.imv_bind_sina_weibo).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_bind_sina_weibo).getVisibility() == View.VISIBLE);
        assertEquals("1000000042", Session.stored(backend, user).get("weiboId"));
    }

    private MobileBindActivity askCaptcha(String mobile) {
        MobileBindActivity activity = Robolectric.buildActivity(MobileBindActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_mobile)).setText(mobile);
        activity.findViewById(R.id.tv_get_captcha).performClick();
        // The captcha button is disabled right after the tap, before any reply arrives.
        assertFalse(activity.findViewById(R.id.tv_get_captcha).isEnabled());
        // backend.captcha returns null until the backend has generated a code for this number.
        waitFor(() -> backend.captcha(mobile) != null);
        return activity;
    }

    @Test
    public void mobileIsBoundWithTheTextedCaptcha() {
        MobileBindActivity activity = askCaptcha("13600000009");
        ((EditText) activity.findViewById(R.id.input_captcha)).setText(backend.captcha("13600000009"));
        activity.findViewById(R.id.btn_bind_mobile_submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("手机绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13600000009", Session.stored(backend, user).get("mobile"));
    }

    @Test
    public void wrongCaptchaIsRefused() {
        MobileBindActivity activity = askCaptcha("13600000008");
        String right = backend.captcha("13600000008");
        ((EditText) activity.findViewById(R.id.input_captcha)).setText(right.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btn_bind_mobile_submit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("绑定失败"));
        assertFalse(activity.isFinishing());
        // The stored mobile stays the number the session was created with.
        assertEquals("13600000001", Session.stored(backend, user).get("mobile"));
    }
}
