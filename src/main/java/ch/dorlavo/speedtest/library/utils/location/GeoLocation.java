package ch.dorlavo.speedtest.library.utils.location;

import B.AnyProperty;
import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

import java.util.HashMap;
import java.util.Map;

@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder({
    "location",
    "accuracy"
})
public class GeoLocation {

    @PropertyName("accuracy")
    private Double accuracy;
    @PropertyName("location")
    private Location location;
    // Holds properties other than location and accuracy. It has no getter or setter here, so only
    // the @AnyProperty annotation reaches it.
    @AnyProperty
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @PropertyName("accuracy")
    public Double getAccuracy() {
        return accuracy;
    }

    @PropertyName("location")
    public Location getLocation() {
        return location;
    }

    @PropertyName("accuracy")
    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    @PropertyName("location")
    public void setLocation(Location location) {
        this.location = location;
    }
}
