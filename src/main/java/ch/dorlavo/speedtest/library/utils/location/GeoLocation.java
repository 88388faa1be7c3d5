package ch.dorlavo.speedtest.library.utils.location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "location",
    "accuracy"
})
public class GeoLocation {

    @JsonProperty("accuracy")
    private Double accuracy;
    @JsonProperty("location")
    private Location location;
    // Holds properties other than location and accuracy. It has no getter or setter here and is
    // ignored by Jackson, so a reply with other properties (such as an error) fails to parse.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("accuracy")
    public Double getAccuracy() {
        return accuracy;
    }

    @JsonProperty("location")
    public Location getLocation() {
        return location;
    }

    @JsonProperty("accuracy")
    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    @JsonProperty("location")
    public void setLocation(Location location) {
        this.location = location;
    }
}
