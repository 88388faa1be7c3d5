package ch.dorlavo.speedtest.library.utils.location;

import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a code, a message and a list of Error_ detail entries.
 */
@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder({
    "errors",
    "code",
    "message"
})
public class Error {

    @PropertyName("code")
    private Long code;
    @PropertyName("message")
    private String message;
    // Starts as an empty list, so getErrors() is non-null unless setErrors(null) was called. The
    // getter returns the live list.
    @PropertyName("errors")
    private List<Error_> errors = new ArrayList<Error_>();

    @PropertyName("code")
    public Long getCode() {
        return code;
    }

    @PropertyName("errors")
    public List<Error_> getErrors() {
        return errors;
    }

    @PropertyName("message")
    public String getMessage() {
        return message;
    }

    @PropertyName("code")
    public void setCode(Long code) {
        this.code = code;
    }

    @PropertyName("errors")
    public void setErrors(List<Error_> errors) {
        this.errors = errors;
    }

    @PropertyName("message")
    public void setMessage(String message) {
        this.message = message;
    }
}
