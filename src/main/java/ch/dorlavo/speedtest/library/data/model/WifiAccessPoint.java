/*
 * Describes one Wi-Fi access point for Jackson XML binding: six String or Integer properties
 * written as child elements in the listed order, plus a connected flag written as an attribute on
 * the element itself.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({
        "bssid",
        "ssid",
        "frequency",
        "channel",
        "bandwidth",
        "signalPower"
})
public class WifiAccessPoint {

    @JacksonXmlProperty(localName = "BSSID")
    protected String bssid;

    @JacksonXmlProperty(localName = "SSID")
    protected String ssid;

    // Integer wrappers stay null when their element is absent; no range check is applied to
    // frequency, channel, bandwidth or signal power.
    @JacksonXmlProperty(localName = "Frequency")
    protected Integer frequency;

    @JacksonXmlProperty(localName = "Channel")
    protected Integer channel;

    @JacksonXmlProperty(localName = "Bandwidth")
    protected Integer bandwidth;

    @JacksonXmlProperty(localName = "SignalPower")
    protected Integer signalPower;

    // Primitive boolean, so a missing attribute leaves it false rather than null, and its getter
    // is isConnected. It is absent from the order list because Jackson XML writes attributes on
    // the start tag before any child elements.
    @JacksonXmlProperty(isAttribute = true, localName = "connected")
    protected boolean connected;

    public Integer getBandwidth() {
        return bandwidth;
    }

    public String getBssid() {
        return bssid;
    }

    public Integer getChannel() {
        return channel;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public Integer getSignalPower() {
        return signalPower;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setBandwidth(Integer bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public void setSignalPower(Integer signalPower) {
        this.signalPower = signalPower;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
