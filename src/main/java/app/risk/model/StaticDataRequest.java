package app.risk.model;

import java.io.Serializable;

/**
 * Request of the static data report; plain serializable holder like RiskRequest.
 */
public class StaticDataRequest implements Serializable {
}
