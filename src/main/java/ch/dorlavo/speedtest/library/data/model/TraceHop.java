/*
 * Holds one traceroute hop as four nullable fields that Jackson maps to the XML elements Hop,
 * MinIcmp, HopIp and HopHostName, written in that order. The fields are public and also have
 * getters and setters, so callers can use either.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Model object for a single hop of the traceroute.
 */

@JsonPropertyOrder({"hop", "minIcmp", "hopIp", "hopHostName"})
public class TraceHop {
    // Boxed Long, so a hop that was never set stays null rather than reading as 0; the same holds
    // for minIcmp.
    @JacksonXmlProperty(localName = "Hop")
    public Long hop;

    @JacksonXmlProperty(localName = "MinIcmp")
    public Long minIcmp;

    @JacksonXmlProperty(localName = "HopIp")
    public String hopIp;

    @JacksonXmlProperty(localName = "HopHostName")
    public String hopHostName;

    // Jackson creates instances through this constructor when reading, since the four-argument one
    // has no creator annotation.
    public TraceHop() {
    }

    // Each argument is stored as given, null included.
    public TraceHop(Long hop, Long minIcmp, String hopIp, String hopHostName) {
        this.hop = hop;
        this.minIcmp = minIcmp;
        this.hopIp = hopIp;
        this.hopHostName = hopHostName;
    }

    public Long getHop() {
        return hop;
    }

    public String getHopHostName() {
        return hopHostName;
    }

    public String getHopIp() {
        return hopIp;
    }

    public Long getMinIcmp() {
        return minIcmp;
    }

    public void setHop(Long value) {
        this.hop = value;
    }

    public void setHopHostName(String value) {
        this.hopHostName = value;
    }

    public void setHopIp(String value) {
        this.hopIp = value;
    }

    public void setMinIcmp(Long value) {
        this.minIcmp = value;
    }
}
