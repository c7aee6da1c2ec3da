// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener.
package com.tencent.tauth;

public interface IUiListener {

    /** For login: a JSONObject with access_token, expires_in (seconds) and openid. */
    void onComplete(Object response);

    void onCancel();

    void onError(UiError error);
}
