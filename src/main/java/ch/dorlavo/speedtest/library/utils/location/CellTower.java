/*
 * Describes one mobile cell tower as a JSON object through Jackson annotations, used as an element
 * of the cellTowers list in GeoLocationRequest. All fields are Long wrappers with no defaults, and
 * NON_NULL inclusion drops every unset field from the output, so a tower with only cellId set
 * serializes as just that one property. JsonPropertyOrder fixes the output order, which differs
 * from the field declaration order.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "cellId",
    "locationAreaCode",
    "mobileCountryCode",
    "mobileNetworkCode",
    "age",
    "signalStrength",
    "timingAdvance"
})
public class CellTower {

    // Each JSON name appears on the field, its getter and its setter; all three annotations must
    // change together to keep one property per value.
    @JsonProperty("age")
    private Long age;
    @JsonProperty("cellId")
    private Long cellId;
    @JsonProperty("locationAreaCode")
    private Long locationAreaCode;
    @JsonProperty("mobileCountryCode")
    private Long mobileCountryCode;
    @JsonProperty("mobileNetworkCode")
    private Long mobileNetworkCode;
    // Because these are Long rather than long, a value of 0 is still written while null is left
    // out of the JSON.
    @JsonProperty("signalStrength")
    private Long signalStrength;
    @JsonProperty("timingAdvance")
    private Long timingAdvance;

    @JsonProperty("age")
    public Long getAge() {
        return age;
    }

    @JsonProperty("cellId")
    public Long getCellId() {
        return cellId;
    }

    @JsonProperty("locationAreaCode")
    public Long getLocationAreaCode() {
        return locationAreaCode;
    }

    @JsonProperty("mobileCountryCode")
    public Long getMobileCountryCode() {
        return mobileCountryCode;
    }

    @JsonProperty("mobileNetworkCode")
    public Long getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @JsonProperty("signalStrength")
    public Long getSignalStrength() {
        return signalStrength;
    }

    @JsonProperty("timingAdvance")
    public Long getTimingAdvance() {
        return timingAdvance;
    }

    @JsonProperty("age")
    public void setAge(Long age) {
        this.age = age;
    }

    @JsonProperty("cellId")
    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    @JsonProperty("locationAreaCode")
    public void setLocationAreaCode(Long locationAreaCode) {
        this.locationAreaCode = locationAreaCode;
    }

    @JsonProperty("mobileCountryCode")
    public void setMobileCountryCode(Long mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    @JsonProperty("mobileNetworkCode")
    public void setMobileNetworkCode(Long mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    @JsonProperty("signalStrength")
    public void setSignalStrength(Long signalStrength) {
        this.signalStrength = signalStrength;
    }

    @JsonProperty("timingAdvance")
    public void setTimingAdvance(Long timingAdvance) {
        this.timingAdvance = timingAdvance;
    }
}
