package ch.dorlavo.speedtest.library.utils.location;

import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

/**
 * One detail entry in Error.errors. All three strings may stay null, and the trailing underscore
 * keeps the name distinct from Error.
 */
@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder({
    "domain",
    "reason",
    "message"
})
public class Error_ {

    @PropertyName("domain")
    private String domain;
    @PropertyName("message")
    private String message;
    @PropertyName("reason")
    private String reason;

    @PropertyName("domain")
    public String getDomain() {
        return domain;
    }

    @PropertyName("message")
    public String getMessage() {
        return message;
    }

    @PropertyName("reason")
    public String getReason() {
        return reason;
    }

    @PropertyName("domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @PropertyName("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @PropertyName("reason")
    public void setReason(String reason) {
        this.reason = reason;
    }
}
