// Stand-in for the WeChat app behind the SDK's IWXAPI. There is no WeChat app or account here:
// a pay request is answered the way WeChat answers an order left unpaid, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the result, which handleIntent hands to its handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

class WXApiStandIn implements IWXAPI {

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
        if (!(req instanceof PayReq) || ((PayReq) req).prepayId == null || ((PayReq) req).prepayId.isEmpty())
            return false;
        Intent answer = new Intent();
        answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // no payment is taken here: WeChat answers as when the user leaves without paying
        answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
        context.startActivity(answer);
        return true;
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
