// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (an outside service).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
