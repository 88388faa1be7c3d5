/*
 * Holds one access point entry of a geolocation request, mapped by Jackson to the keys macAddress,
 * signalStrength, age, channel and signalToNoiseRatio, written in that order. Fields left null are
 * omitted from the JSON, so entries built by GetGeoLocation, which sets only macAddress and
 * channel, serialize to just those two keys.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({ "macAddress", "signalStrength", "age", "channel", "signalToNoiseRatio" })
public class WifiAccessPoint {

    // Receives the BSSID string unchanged from BssidInformation.
    @JsonProperty("macAddress")
    private String macAddress;
    @JsonProperty("signalStrength")
    private Long signalStrength;
    @JsonProperty("age")
    private Long age;
    // Holds only the first number of a multi-channel string such as "132,44".
    @JsonProperty("channel")
    private Long channel;
    @JsonProperty("signalToNoiseRatio")
    private Long signalToNoiseRatio;


    @JsonProperty("age")
    public Long getAge() {
        return age;
    }

    @JsonProperty("channel")
    public Long getChannel() {
        return channel;
    }

    @JsonProperty("macAddress")
    public String getMacAddress() {
        return macAddress;
    }

    @JsonProperty("signalStrength")
    public Long getSignalStrength() {
        return signalStrength;
    }

    @JsonProperty("signalToNoiseRatio")
    public Long getSignalToNoiseRatio() {
        return signalToNoiseRatio;
    }

    @JsonProperty("age")
    public void setAge(Long age) {
        this.age = age;
    }

    @JsonProperty("channel")
    public void setChannel(Long channel) {
        this.channel = channel;
    }

    @JsonProperty("macAddress")
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @JsonProperty("signalStrength")
    public void setSignalStrength(Long signalStrength) {
        this.signalStrength = signalStrength;
    }

    @JsonProperty("signalToNoiseRatio")
    public void setSignalToNoiseRatio(Long signalToNoiseRatio) {
        this.signalToNoiseRatio = signalToNoiseRatio;
    }
}
