// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (an outside service that
// can't be had here, with no WeChat app behind it): the API it makes keeps every request sent
// and answers each one as done (ERR_OK), the way WeChat does: by starting the app's
// <package>.wxapi.WXEntryActivity with the response, which handleIntent hands to the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    /** Every request sent through any API, oldest first. */
    public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
                    return false;
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(final BaseReq req) {
                sentRequests.add(req);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent answer = new Intent().setClassName(context,
                                context.getPackageName() + ".wxapi.WXEntryActivity");
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                        answer.putExtra(EXTRA_TRANSACTION, req.transaction);
                        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(answer);
                    }
                });
                return true;
            }
        };
    }
}
