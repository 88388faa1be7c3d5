package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The MobileSubscriptionInfo element that the server puts into an AccessInfoServer. No caller
 * reads its content, so its children are skipped when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileSubscriptionInfo {
}
