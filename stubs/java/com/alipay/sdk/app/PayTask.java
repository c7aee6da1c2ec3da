// Stand-in for the Alipay SDK's PayTask. There is no Alipay app or account here, so no order is
// ever paid: pay() reads the order text and answers in the SDK's result form, 4000 (order error)
// when it has no trade number, else 6001 (left without paying).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK (call it off the main thread); answers resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo) {
        String tradeNo = null;
        for (String pair : String.valueOf(orderInfo).split("&")) {
            if (pair.startsWith("out_trade_no="))
                tradeNo = pair.substring("out_trade_no=".length()).replace("\"", "");
        }
        if (tradeNo == null || tradeNo.isEmpty())
            return "resultStatus={4000};memo={订单信息错误};result={}";
        return "resultStatus={6001};memo={未支付};result={}";
    }
}
