package ch.dorlavo.speedtest.library.utils.location;

import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder({
    "cellId",
    "locationAreaCode",
    "mobileCountryCode",
    "mobileNetworkCode",
    "age",
    "signalStrength",
    "timingAdvance"
})
public class CellTower {

    // Each property string appears on the field, the getter and the setter. All three must change
    // together, because the string does not follow the Java name.
    @PropertyName("age")
    private Long age;
    @PropertyName("cellId")
    private Long cellId;
    @PropertyName("locationAreaCode")
    private Long locationAreaCode;
    @PropertyName("mobileCountryCode")
    private Long mobileCountryCode;
    @PropertyName("mobileNetworkCode")
    private Long mobileNetworkCode;
    @PropertyName("signalStrength")
    private Long signalStrength;
    @PropertyName("timingAdvance")
    private Long timingAdvance;

    @PropertyName("age")
    public Long getAge() {
        return age;
    }

    @PropertyName("cellId")
    public Long getCellId() {
        return cellId;
    }

    @PropertyName("locationAreaCode")
    public Long getLocationAreaCode() {
        return locationAreaCode;
    }

    @PropertyName("mobileCountryCode")
    public Long getMobileCountryCode() {
        return mobileCountryCode;
    }

    @PropertyName("mobileNetworkCode")
    public Long getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @PropertyName("signalStrength")
    public Long getSignalStrength() {
        return signalStrength;
    }

    @PropertyName("timingAdvance")
    public Long getTimingAdvance() {
        return timingAdvance;
    }

    @PropertyName("age")
    public void setAge(Long age) {
        this.age = age;
    }

    @PropertyName("cellId")
    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    @PropertyName("locationAreaCode")
    public void setLocationAreaCode(Long locationAreaCode) {
        this.locationAreaCode = locationAreaCode;
    }

    @PropertyName("mobileCountryCode")
    public void setMobileCountryCode(Long mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    @PropertyName("mobileNetworkCode")
    public void setMobileNetworkCode(Long mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    @PropertyName("signalStrength")
    public void setSignalStrength(Long signalStrength) {
        this.signalStrength = signalStrength;
    }

    @PropertyName("timingAdvance")
    public void setTimingAdvance(Long timingAdvance) {
        this.timingAdvance = timingAdvance;
    }
}
