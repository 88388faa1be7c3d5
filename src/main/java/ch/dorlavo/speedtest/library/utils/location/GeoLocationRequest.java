/*
 * Builds the JSON request body for a location lookup from the home network codes, radio type,
 * carrier, an IP flag and lists of cell towers and Wi-Fi access points. NON_NULL inclusion omits
 * any scalar left unset, while the two lists start empty and so are written as [] unless replaced
 * with null. JsonPropertyOrder fixes the output order independently of the field order.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "homeMobileCountryCode",
    "homeMobileNetworkCode",
    "radioType",
    "carrier",
    "considerIp",
    "cellTowers",
    "wifiAccessPoints"
})
public class GeoLocationRequest {

    @JsonProperty("carrier")
    private String carrier;
    // Held as a String, so it serializes as a JSON string such as "true", not as a boolean.
    @JsonProperty("considerIp")
    private String considerIp;
    // Long wrappers, so an unset code is omitted while 0 is sent.
    @JsonProperty("homeMobileCountryCode")
    private Long homeMobileCountryCode;
    @JsonProperty("homeMobileNetworkCode")
    private Long homeMobileNetworkCode;
    @JsonProperty("radioType")
    private String radioType;
    @JsonProperty("cellTowers")
    private List<CellTower> cellTowers = new ArrayList<CellTower>();
    @JsonProperty("wifiAccessPoints")
    private List<WifiAccessPoint> wifiAccessPoints = new ArrayList<WifiAccessPoint>();

    @JsonProperty("carrier")
    public String getCarrier() {
        return carrier;
    }

    // Returns the live list, so callers can add towers directly instead of calling the setter.
    @JsonProperty("cellTowers")
    public List<CellTower> getCellTowers() {
        return cellTowers;
    }

    @JsonProperty("considerIp")
    public String getConsiderIp() {
        return considerIp;
    }

    @JsonProperty("homeMobileCountryCode")
    public Long getHomeMobileCountryCode() {
        return homeMobileCountryCode;
    }

    @JsonProperty("homeMobileNetworkCode")
    public Long getHomeMobileNetworkCode() {
        return homeMobileNetworkCode;
    }

    @JsonProperty("radioType")
    public String getRadioType() {
        return radioType;
    }

    // As with getCellTowers, the returned list is the one that gets serialized.
    @JsonProperty("wifiAccessPoints")
    public List<WifiAccessPoint> getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    @JsonProperty("carrier")
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    // Replaces the list outright; passing null removes cellTowers from the output entirely.
    @JsonProperty("cellTowers")
    public void setCellTowers(List<CellTower> cellTowers) {
        this.cellTowers = cellTowers;
    }

    @JsonProperty("considerIp")
    public void setConsiderIp(String considerIp) {
        this.considerIp = considerIp;
    }

    @JsonProperty("homeMobileCountryCode")
    public void setHomeMobileCountryCode(Long homeMobileCountryCode) {
        this.homeMobileCountryCode = homeMobileCountryCode;
    }

    @JsonProperty("homeMobileNetworkCode")
    public void setHomeMobileNetworkCode(Long homeMobileNetworkCode) {
        this.homeMobileNetworkCode = homeMobileNetworkCode;
    }

    @JsonProperty("radioType")
    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    @JsonProperty("wifiAccessPoints")
    public void setWifiAccessPoints(List<WifiAccessPoint> wifiAccessPoints) {
        this.wifiAccessPoints = wifiAccessPoints;
    }
}
