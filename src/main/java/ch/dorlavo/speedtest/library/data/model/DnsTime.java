/*
 * Holds one record made of text fields, two Long values and an int status, as a mutable bean that
 * Jackson maps to and from XML. Text fields pass through the EmptyDataHandler converters. The
 * numeric fields use Jackson's default binding. The order list fixes the output sequence, and the
 * accessors only read and assign.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Sets the write order, beginning with testStartTime and valid, whatever the field declaration
 * order. Unlike the other entries, EndLocation is written with the capitalisation of its XML
 * element name rather than the field name.
 */
@JsonPropertyOrder({"testStartTime", "valid", "dnsServerName", "dnsServerIpAddress", "dnsTestServer", "dnsTime1st", "dnsTime2nd", "startLocation", "EndLocation"
})
public class DnsTime {
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "DnsServerIpAddress")
    protected String dnsServerIpAddress;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "DnsServerName")
    protected String dnsServerName;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "DnsTestServer")
    protected String dnsTestServer;
    // A boxed Long with no converter, so a missing element leaves null rather than 0. This lets a
    // reader tell an absent value from a measured zero.
    @JacksonXmlProperty(localName = "DnsTime1st")
    protected Long dnsTime1st;
    @JacksonXmlProperty(localName = "DnsTime2nd")
    protected Long dnsTime2nd;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "EndLocation")
    protected String endLocation;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "TestStartTime")
    protected String testStartTime;
    // A primitive int, so a missing Valid element leaves 0, which cannot be told apart from an
    // explicit 0 in the input.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    public String getDnsServerIpAddress() {
        return this.dnsServerIpAddress;
    }

    public String getDnsServerName() {
        return this.dnsServerName;
    }

    public String getDnsTestServer() {
        return this.dnsTestServer;
    }

    // May return null when the element was absent. Unboxing into a long without a null check
    // throws a NullPointerException.
    public Long getDnsTime1st() {
        return this.dnsTime1st;
    }

    public Long getDnsTime2nd() {
        return this.dnsTime2nd;
    }

    public String getEndLocation() {
        return this.endLocation;
    }

    public String getStartLocation() {
        return this.startLocation;
    }

    public String getTestStartTime() {
        return this.testStartTime;
    }

    public int getValid() {
        return this.valid;
    }

    public void setDnsServerIpAddress(String dnsServerIpAddress) {
        this.dnsServerIpAddress = dnsServerIpAddress;
    }

    public void setDnsServerName(String dnsServerName) {
        this.dnsServerName = dnsServerName;
    }

    public void setDnsTestServer(String dnsTestServer) {
        this.dnsTestServer = dnsTestServer;
    }

    public void setDnsTime1st(Long dnsTime1st) {
        this.dnsTime1st = dnsTime1st;
    }

    public void setDnsTime2nd(Long dnsTime2nd) {
        this.dnsTime2nd = dnsTime2nd;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public void setTestStartTime(String testStartTime) {
        this.testStartTime = testStartTime;
    }

    // Accepts any int; no range or allowed set of values is enforced here.
    public void setValid(int valid) {
        this.valid = valid;
    }
}
