package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import h0.XmlMapping;

/**
 * connected is not in this list. It is mapped as an attribute instead of a child element.
 */
@PropertyOrder({
        "bssid",
        "ssid",
        "frequency",
        "channel",
        "bandwidth",
        "signalPower"
})
public class WifiAccessPoint {

    @XmlMapping(localName = "BSSID")
    protected String bssid;

    @XmlMapping(localName = "SSID")
    protected String ssid;

    @XmlMapping(localName = "Frequency")
    protected Integer frequency;

    // This is an Integer, while UserInstallation stores its WLAN channel as a String.
    @XmlMapping(localName = "Channel")
    protected Integer channel;

    @XmlMapping(localName = "Bandwidth")
    protected Integer bandwidth;

    @XmlMapping(localName = "SignalPower")
    protected Integer signalPower;

    // A primitive, so it defaults to false and can never be null, unlike the Integer fields above.
    // Its localName is lower-case, unlike the element names.
    @XmlMapping(isAttribute = true, localName = "connected")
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
