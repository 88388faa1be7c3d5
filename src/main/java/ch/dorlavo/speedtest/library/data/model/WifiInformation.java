/*
 * Wraps the list of access points that Jackson binds under the AccessPoint element name.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({
        "accessPoints"
})
public class WifiInformation {

    // Starts as an empty ArrayList, so the getter returns a list rather than null until the setter
    // replaces the reference; the setter stores the given list itself, null included.
    @JacksonXmlProperty(localName = "AccessPoint")
    protected List<WifiAccessPoint> accessPoints = new ArrayList<>();

    public List<WifiAccessPoint> getAccessPoints() {
        return accessPoints;
    }

    public void setAccessPoints(List<WifiAccessPoint> accessPoints) {
        this.accessPoints = accessPoints;
    }
}
