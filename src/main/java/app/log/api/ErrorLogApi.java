/*
 * Declares a remote call, named by ApiMethod, that takes a memo id.
 */
package app.log.api;

import app.rpc.ApiMethod;

public interface ErrorLogApi {
    @ApiMethod(value = "alipay.security.errorLog.collect")
    public String collectErrorLog(String memoId);
}
