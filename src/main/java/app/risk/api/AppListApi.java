/*
 * Declares a remote call, named by ApiMethod, that sends a RiskRequest and returns an ItemModel.
 */
package app.risk.api;

import app.rpc.ApiMethod;
import app.model.ItemModel;
import app.risk.model.RiskRequest;

public interface AppListApi {
    @ApiMethod(value = "alipay.security.vkeyDFP.appListCmd.get")
    public ItemModel queryAppList(RiskRequest request);
}
