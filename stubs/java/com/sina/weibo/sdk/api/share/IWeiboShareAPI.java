// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (an outside service).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    /** Hands the request to the Weibo app. */
    boolean sendRequest(Activity activity, BaseRequest request);

    /** Posts the request without the Weibo app, signed in with the token. */
    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
            WeiboAuthListener listener);
}
