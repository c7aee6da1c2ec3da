/*
 * Tests buying a product through PayActivity against a local backend that leaves orders unpaid.
 * buyAnchorFromExhibition opens the product page with the extras the anchor chooser sends, taps
 * buy, and builds PayActivity from the intent that tap starts. The Alipay and Weixin cases check
 * the failure toast, an unpaid order and an empty purchase list. The last test swaps in the
 * PaidAlipay shadow, which marks the order paid in the backend store and returns a success status,
 * and then checks that both screens finish and the purchase is listed.
 */
package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.api.ServiceApi;
import app.model2.UserInfo;

import com.alipay.sdk.app.PayTask;
import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.view.ExhibitionActivity;
import com.dravorio.dravorio.view.PayActivity;
import com.dravorio.dravorio.wxapi.WXPayEntryActivity;

import http.HttpCallback;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Buying a product: the pay stand-ins leave every order unpaid; only this test's shadow pays one. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Static because the PaidAlipay shadow is a static nested class and reaches the backend store
     * only through this field; setUp replaces it before each test.
     */
    private static Backend backend;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        user = Session.login(backend, "13400000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the anchor product page as the anchor chooser does and taps buy. */
    private PayActivity buyAnchorFromExhibition(ExhibitionActivity[] page) {
        // payUser and buyUser are both the signed-in user.
        Intent show = new Intent().putExtra("type", 1).putExtra("productId", "1").putExtra("title", "主播")
                .putExtra("price", "6").putExtra("imgProductTag", "drawable://2130837857")
                .putExtra("payUser", user.getUserId()).putExtra("buyUser", user.getUserId());
        page[0] = Robolectric.buildActivity(ExhibitionActivity.class, show).setup().get();
        assertEquals("主播展示", ((TextView) page[0].findViewById(R.id.tv_activity_name)).getText().toString());
        page[0].findViewById(R.id.btnSubmit).performClick();
        Intent pay = shadowOf(page[0]).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The type 1 passed to the page comes back as the string productType "1" in the pay
        // intent.
        assertEquals("1", pay.getStringExtra("productType"));
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertEquals("6/年", ((TextView) activity.findViewById(R.id.textPayPrice)).getText().toString());
        return activity;
    }

    private Map<String, Object> onlyOrder() {
        // PaidAlipay writes the store under this same lock, so the read takes it too.
        synchronized (backend.store) {
            // Exactly one order must exist; a second order, for example from a repeated submit,
            // fails here.
            assertEquals(1, backend.store.orders.size());
            return backend.store.orders.values().iterator().next();
        }
    }

    private static String purchases(PayActivity activity, long userId) {
        final String[] body = new String[1];
        // Only onSuccess is overridden, so a failed request leaves body null and waitFor times out
        // after 30 s.
        ServiceApi.getMyPurchases(activity, userId, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                body[0] = s;
            }
        });
        waitFor(() -> body[0] != null);
        return body[0];
    }

    @Test
    public void alipayLeavesTheOrderUnpaid() {
        ExhibitionActivity[] page = new ExhibitionActivity[1];
        PayActivity activity = buyAnchorFromExhibition(page);
        activity.findViewById(R.id.btnSubmit).performClick();
        // The failure toast signals that the unpaid result came back; both screens must stay open.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(page[0].isFinishing());
        assertEquals(false, onlyOrder().get("paid"));
        // An unpaid order adds nothing, so the purchases come back as an empty JSON array.
        assertEquals("[]", purchases(activity, user.getUserId()));
    }

    @Test
    public void weixinPayResultScreenReportsItUnpaid() {
        Intent pay = new Intent().putExtra("title", "场景").putExtra("price", "6").putExtra("productType", "2")
                .putExtra("productId", "1").putExtra("payUser", user.getUserId()).putExtra("buyUser", user.getUserId());
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        activity.findViewById(R.id.areaPaywayWeixin).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per main-loop turn
        activity.findViewById(R.id.btnSubmit).performClick();
        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), result.getComponent().getClassName());
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
        // The result screen shows its toast and finishes itself during setup.
        assertTrue(screen.isFinishing());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(false, onlyOrder().get("paid"));
    }

    /** Alipay as if the user paid: the server is told (its order marked paid) and the SDK answers 9000. */
    @Implements(PayTask.class)
    public static class PaidAlipay {
        @Implementation
        protected String pay(String orderInfo) {
            // Pulls out the quoted out_trade_no value: for example, a=1&out_trade_no="17"&b=2
            // gives 17. That number must be an order id in the store, or get returns null and put
            // throws.
            String tradeNo = orderInfo.replaceAll(".*out_trade_no=\"([^\"]*)\".*", "$1");
            synchronized (backend.store) {
                backend.store.orders.get(Long.parseLong(tradeNo)).put("paid", true);
            }
            // The answer keeps the SDK's key={value} layout and echoes the trade number back.
            return "resultStatus={9000};memo={};result={out_trade_no=\"" + tradeNo + "\"}";
        }
    }

    @Test
    @Config(shadows = PaidAlipay.class)
    public void paidOrderUnlocksTheProduct() throws Exception {
        ExhibitionActivity[] page = new ExhibitionActivity[1];
        PayActivity activity = buyAnchorFromExhibition(page);
        activity.findViewById(R.id.btnSubmit).performClick();
        // A paid result finishes the pay screen and the product page behind it.
        waitFor(activity::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page[0].isFinishing());
        JSONArray bought = new JSONArray(purchases(activity, user.getUserId()));
        assertEquals(1, bought.length());
        // The purchase records the product type and id that were passed to the product page.
        assertEquals("1", bought.getJSONObject(0).getString("productType"));
        assertEquals("1", bought.getJSONObject(0).getString("productId"));
    }
}
