/*
 * Maps one detail entry of Error's errors list: three optional strings written in the order
 * domain, reason, message, with any null one left out of the JSON.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "domain",
    "reason",
    "message"
})
public class Error_ {

    // Plain holders with no checks; any of the three stays null after reading a reply that omits
    // it.
    @JsonProperty("domain")
    private String domain;
    @JsonProperty("message")
    private String message;
    @JsonProperty("reason")
    private String reason;

    @JsonProperty("domain")
    public String getDomain() {
        return domain;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("reason")
    public String getReason() {
        return reason;
    }

    @JsonProperty("domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("reason")
    public void setReason(String reason) {
        this.reason = reason;
    }
}
