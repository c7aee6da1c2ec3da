// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuthListener.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /** values holds uid, access_token, expires_in (seconds) and refresh_token. */
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
