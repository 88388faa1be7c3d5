package ch.dorlavo.speedtest.library.utils.location;

import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * The numeric codes are boxed Longs and the text fields are Strings, so each one can be left null.
 */
@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder({
    "homeMobileCountryCode",
    "homeMobileNetworkCode",
    "radioType",
    "carrier",
    "considerIp",
    "cellTowers",
    "wifiAccessPoints"
})
public class GeoLocationRequest {

    @PropertyName("carrier")
    private String carrier;
    // A String, not a boolean, so any text can be set here.
    @PropertyName("considerIp")
    private String considerIp;
    @PropertyName("homeMobileCountryCode")
    private Long homeMobileCountryCode;
    @PropertyName("homeMobileNetworkCode")
    private Long homeMobileNetworkCode;
    @PropertyName("radioType")
    private String radioType;
    // Both lists start empty, not null, so callers can add to what the getters return. The getters
    // hand out the live lists, and the setters replace them, including with null.
    @PropertyName("cellTowers")
    private List<CellTower> cellTowers = new ArrayList<CellTower>();
    @PropertyName("wifiAccessPoints")
    private List<WifiAccessPoint> wifiAccessPoints = new ArrayList<WifiAccessPoint>();

    @PropertyName("carrier")
    public String getCarrier() {
        return carrier;
    }

    @PropertyName("cellTowers")
    public List<CellTower> getCellTowers() {
        return cellTowers;
    }

    @PropertyName("considerIp")
    public String getConsiderIp() {
        return considerIp;
    }

    @PropertyName("homeMobileCountryCode")
    public Long getHomeMobileCountryCode() {
        return homeMobileCountryCode;
    }

    @PropertyName("homeMobileNetworkCode")
    public Long getHomeMobileNetworkCode() {
        return homeMobileNetworkCode;
    }

    @PropertyName("radioType")
    public String getRadioType() {
        return radioType;
    }

    @PropertyName("wifiAccessPoints")
    public List<WifiAccessPoint> getWifiAccessPoints() {
        return wifiAccessPoints;
    }

    @PropertyName("carrier")
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @PropertyName("cellTowers")
    public void setCellTowers(List<CellTower> cellTowers) {
        this.cellTowers = cellTowers;
    }

    @PropertyName("considerIp")
    public void setConsiderIp(String considerIp) {
        this.considerIp = considerIp;
    }

    @PropertyName("homeMobileCountryCode")
    public void setHomeMobileCountryCode(Long homeMobileCountryCode) {
        this.homeMobileCountryCode = homeMobileCountryCode;
    }

    @PropertyName("homeMobileNetworkCode")
    public void setHomeMobileNetworkCode(Long homeMobileNetworkCode) {
        this.homeMobileNetworkCode = homeMobileNetworkCode;
    }

    @PropertyName("radioType")
    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    @PropertyName("wifiAccessPoints")
    public void setWifiAccessPoints(List<WifiAccessPoint> wifiAccessPoints) {
        this.wifiAccessPoints = wifiAccessPoints;
    }
}
