/*
 * Latitude and longitude bound to the JSON keys lat and lng; fields left null are omitted when
 * serialized, and lat is always written before lng.
 */
package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({ "lat", "lng" })
public class Location {

    // Boxed Double, so a key absent from the response stays null rather than 0.0.
    @JsonProperty("lat")
    private Double lat;
    @JsonProperty("lng")
    private Double lng;

    @JsonProperty("lat")
    public Double getLat() {
        return lat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return lng;
    }

    @JsonProperty("lat")
    public void setLat(Double lat) {
        this.lat = lat;
    }

    @JsonProperty("lng")
    public void setLng(Double lng) {
        this.lng = lng;
    }
}
