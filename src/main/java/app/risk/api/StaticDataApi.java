/*
 * Declares a remote call, named by ApiMethod, that sends a StaticDataRequest and gets a ChatRecord
 * back.
 */
package app.risk.api;

import app.rpc.ApiMethod;
import app.model.ChatRecord;
import app.risk.model.StaticDataRequest;

public interface StaticDataApi {

    @ApiMethod(value = "alipay.security.vkeyDFP.staticData.report")
    public ChatRecord reportStaticData(StaticDataRequest request);
}
