/*
 * Describes an available product version with its product id, version string, download URL, icon
 * and product name. parseList reads a JSON array string in which each entry holds the version
 * fields plus a nested "product" object. The setters return this, so calls can be chained.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 */
public class VersionInfo {

    private int productId;
    private String version;
    private String url;
    private String icon;
    private String productName;

    public String getProductKey() {
        // Joins the id and the version with a colon, so product 3 at version "1.2" gives "3:1.2".
        return new StringBuilder(String.valueOf(productId)).append(":").append(version).toString();
    }

    public int getProductId() {
        return productId;
    }

    public VersionInfo setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public VersionInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public VersionInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public VersionInfo setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public VersionInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public static List<VersionInfo> parseList(String json) {
        List<VersionInfo> versionInfoList = new ArrayList<VersionInfo>();
        try {
            // Input that is not a JSON array yields an empty list. A failure on a later entry
            // keeps the entries built before it.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject ver = (JSONObject) array.get(i);
                JSONObject product = (JSONObject) ver.get("product");
                VersionInfo versionInfo = new VersionInfo();
                // optInt and optString fall back to 0 and an empty string when a key is missing,
                // so a missing field does not abort the entry.
                versionInfo.setProductId(product.optInt("productId"));
                versionInfo.setVersion(ver.optString("version"));
                versionInfo.setProductName(product.optString("productName"));
                versionInfo.setUrl(ver.optString("url"));
                versionInfo.setIcon(ver.optString("icon"));
                versionInfoList.add(versionInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return versionInfoList;
    }

}
