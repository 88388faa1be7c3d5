package ch.dorlavo.speedtest2.model.json;

import ch.dorlavo.speedtest.library.data.services.Server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A server of the JSON server list, with the row id and active flag of its server table row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HSIServer extends Server {

    @JsonIgnore
    private Long androidId;

    private int active = 1;

    @JsonIgnore
    public Long getAndroidId() {
        return androidId;
    }

    public void setAndroidId(long androidId) {
        this.androidId = androidId;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
