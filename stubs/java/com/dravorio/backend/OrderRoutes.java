// Part of the stand-in backend (see Backend): products and orders. It takes no payment: every
// order stays unpaid, so no purchase is ever listed as bought.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class OrderRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("order/getProductById", c -> {
            c.me();
            Map<String, Object> p = product(s, c.req("productType"), c.req("productId"));
            return rec("productPrice", p.get("productPrice"), "productName", p.get("productName"));
        });
        b.route("order/myAllPayProduct", c -> {
            c.me();
            long user = c.lng("userId");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> order : s.orders.values())
                if (num(order.get("buyUserId")) == user && Boolean.TRUE.equals(order.get("paid")))
                    list.add(product(s, (String) order.get("productType"), (String) order.get("productId")));
            return list;
        });
        b.route("order/submitOrderOfAlipay", c -> {
            Map<String, Object> order = order(s, c);
            Map<String, Object> p = product(s, c.req("productType"), c.req("productId"));
            // The partner, seller_id, notify_url and sign fields are empty in this stub, unlike a
            // real Alipay order string, which Alipay accepts only when signed for a merchant.
            return rec("body", p.get("productName"), "input_charset", "utf-8", "it_b_pay", "30m",
                    "notify_url", "", "out_trade_no", String.valueOf(order.get("id")), "partner", "",
                    "payment_type", "1", "seller_id", "", "service", "mobile.securitypay.pay",
                    "subject", p.get("productName"), "total_fee", p.get("productPrice"), "sign", "", "sign_type", "RSA");
        });
        b.route("order/submitOrderOfWeixinpay", c -> {
            Map<String, Object> order = order(s, c);
            // The appid, partnerid and sign are empty in this stub, and prepayid is the order id,
            // unlike WeChat Pay, where WeChat issues the prepay id.
            return "<xml><appid></appid><partnerid></partnerid><prepayid>" + order.get("id")
                    + "</prepayid><package>Sign=WXPay</package><noncestr>" + order.get("id")
                    + "</noncestr><timestamp>" + System.currentTimeMillis() / 1000 + "</timestamp><sign></sign></xml>";
        });
    }

    private static Map<String, Object> product(Store s, String type, String id) throws Fail {
        for (Map<String, Object> p : s.products)
            if (type.equals(p.get("productType")) && id.equals(p.get("productId")))
                return p;
        throw new Fail(400, "商品不存在");
    }

    private static Map<String, Object> order(Store s, Backend.Call c) throws Fail {
        c.me();
        product(s, c.req("productType"), c.req("productId"));
        return s.add(s.orders, "payUserId", c.lng("payUserId"), "buyUserId", c.lng("buyUserId"),
                "productType", c.req("productType"), "productId", c.req("productId"), "paid", false);
    }
}
