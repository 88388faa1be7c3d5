/*
 * Jackson root object that holds the server list; unknown JSON properties are skipped.
 */
package ch.dorlavo.speedtest2.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON server list: {"serverList": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HSIServerList {

    /**
     * Starts empty, so JSON without serverList gives an empty list.
     */
    private List<HSIServer> serverList = new ArrayList<HSIServer>();

    public List<HSIServer> getServerList() {
        return serverList;
    }

    public void setServerList(List<HSIServer> serverList) {
        this.serverList = serverList;
    }
}
