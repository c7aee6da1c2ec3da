/*
 * Serializable request holding a device token, session key, payload and client version, all
 * strings.
 */
package app.risk.model;

import java.io.Serializable;

public class RiskRequest implements Serializable {

    public String deviceToken;

    public String sessionKey;

    public String payload;

    public String clientVersion;
}
