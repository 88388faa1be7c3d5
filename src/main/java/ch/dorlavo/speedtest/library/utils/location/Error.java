/*
 * Maps the error object of a JSON reply: a numeric code, a message and a list of Error_ details,
 * written in the order errors, code, message with null fields left out. Within this package the
 * simple name Error refers to this class, not java.lang.Error.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "errors",
    "code",
    "message"
})
public class Error {

    @JsonProperty("code")
    private Long code;
    @JsonProperty("message")
    private String message;
    // Starts as an empty list, so it is written as [] rather than omitted, unless set to null.
    @JsonProperty("errors")
    private List<Error_> errors = new ArrayList<Error_>();

    @JsonProperty("code")
    public Long getCode() {
        return code;
    }

    @JsonProperty("errors")
    public List<Error_> getErrors() {
        return errors;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("code")
    public void setCode(Long code) {
        this.code = code;
    }

    @JsonProperty("errors")
    public void setErrors(List<Error_> errors) {
        this.errors = errors;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }
}
