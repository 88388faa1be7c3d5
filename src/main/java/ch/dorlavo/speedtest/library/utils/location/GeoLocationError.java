package ch.dorlavo.speedtest.library.utils.location;

import B.PropertyName;
import B.PropertyOrder;

import M.Inclusion;

/**
 * Wrapper that carries a single Error under the "error" property.
 */
@Inclusion(include = Inclusion.Mode.NON_NULL)
@PropertyOrder("error")
public class GeoLocationError {

    @PropertyName("error")
    private Error error;

    @PropertyName("error")
    public Error getError() {
        return error;
    }

    @PropertyName("error")
    public void setError(Error error) {
        this.error = error;
    }

}
