/*
 * Receives results from the WeChat SDK. onCreate builds the API handle and passes the launching
 * intent to handleIntent, which calls back onReq or onResp on this activity. onNewIntent does the
 * same for intents that reach the running instance. onResp turns the response code into a string
 * resource, shows it as a long toast and finishes, so each instance handles one response.
 */
package com.dravorio.dravorio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dravorio.dravorio.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_wechat);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the intent that was just
        // handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Incoming requests are accepted but ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        System.out.println(baseResp);
        Log.d("onPayFinish", "onPayFinish, errCode = " + baseResp.errCode);

        // Only OK, user-cancel and auth-denied get their own message; every other code shows the
        // unknown-error string.
        int resId = R.string.errcode_unknown;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                resId = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resId = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                resId = R.string.errcode_deny;
                break;
            default:
                resId = R.string.errcode_unknown;
                break;
        }
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        // Finishing right after the toast closes this callback screen as soon as the result is
        // shown.
        finish();
    }
}
