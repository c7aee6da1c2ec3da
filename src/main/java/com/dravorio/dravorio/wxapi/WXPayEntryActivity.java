/*
 * Receives the WeChat Pay result that the SDK delivers to this activity. The result comes in the
 * launching intent or, when the activity is reused, in a new one. handleIntent routes it to
 * onResp, which posts the outcome on the default EventBus and closes.
 */
package com.dravorio.dravorio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.model3.Toggle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * Receives the WeChat Pay result (the SDK starts this class by name), hands it on to PayActivity as
 * a Toggle (enabled = paid) and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest result when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any errCode other than ERR_OK, a cancel for example, posts a Toggle with enabled false.
        EventBus.getDefault().post(new Toggle().setEnabled(baseResp.errCode == BaseResp.ErrCode.ERR_OK));
        finish();
    }
}
