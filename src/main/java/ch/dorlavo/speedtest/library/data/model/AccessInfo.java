package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The AccessInfo element of a result. The client writes the placeholder text of
 * AccessInfoClient; the server puts an AccessInfoServer in its place. A result read back here
 * holds the client's form.
 */
@JsonDeserialize(as = AccessInfoClient.class)
public interface AccessInfo {
}
