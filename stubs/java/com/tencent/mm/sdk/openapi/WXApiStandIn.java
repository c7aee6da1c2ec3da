// Stand-in for the WeChat app behind the SDK's IWXAPI. There is no WeChat app or account here:
// a pay request is answered the way WeChat answers an order left unpaid, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the result, which handleIntent hands to its handler.
// A share (SendMessageToWX.Req) is kept in sharedMessages and answered as sent (ERR_OK) the same
// way, through <package>.wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXApiStandIn implements IWXAPI {

    /** Every share sent, oldest first. */
    public static final List<SendMessageToWX.Req> sharedMessages =
            Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

    private static final String ERR_CODE = "_wxapi_baseresp_errcode";

    /** May be an Activity not yet created (PayActivity makes its IWXAPI in a field initializer). */
    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof SendMessageToWX.Req)
            return share((SendMessageToWX.Req) req);
        if (!(req instanceof PayReq) || ((PayReq) req).prepayId == null || ((PayReq) req).prepayId.isEmpty())
            return false;
        Intent answer = new Intent();
        answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra(ERR_CODE, payResult((PayReq) req));
        context.startActivity(answer);
        return true;
    }

    /** Keeps the share and answers it on the main thread (the app sends shares from other threads). */
    private boolean share(SendMessageToWX.Req req) {
        sharedMessages.add(req);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent answer = new Intent();
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                context.startActivity(answer);
            }
        });
        return true;
    }

    /** WeChat's answer to a pay request: no payment is taken here, so the user cancelled. */
    int payResult(PayReq req) {
        return BaseResp.ErrCode.ERR_USER_CANCEL;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(ERR_CODE))
            return false;
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
        handler.onResp(resp);
        return true;
    }
}
