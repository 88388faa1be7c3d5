package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The PropOrder list names five elements. GPSLock is written as an attribute, so it is absent from
 * the list while still being a field.
 */
@JsonPropertyOrder({
        "latitude",
        "longitude",
        "altitude",
        "horizontalAccuracy",
        "verticalAccuracy"
})
public class Position {

    // Primitive doubles start at 0.0. An unset position therefore reads as latitude 0 and
    // longitude 0, which is a real point, and nothing here marks a value as absent.
    @JacksonXmlProperty(localName = "Latitude")
    protected double latitude;
    @JacksonXmlProperty(localName = "Longitude")
    protected double longitude;
    @JacksonXmlProperty(localName = "Altitude")
    protected double altitude;
    @JacksonXmlProperty(localName = "HorizontalAccuracy")
    protected double horizontalAccuracy;
    // An attribute held as an int, defaulting to 0. The getter and setter are spelled GPSLock,
    // while the field is gpsLock.
    @JacksonXmlProperty(localName = "GPSLock", isAttribute = true)
    protected int gpsLock;
    @JacksonXmlProperty(localName = "VerticalAccuracy")
    protected double verticalAccuracy;

    /**
     * Gets the value of the altitude property.
     *
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Gets the value of the gpsLock property.
     *
     */
    public int getGPSLock() {
        return gpsLock;
    }

    /**
     * Gets the value of the horizontalAccuracy property.
     *
     */
    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    /**
     * Gets the value of the latitude property.
     *
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the value of the longitude property.
     *
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the value of the verticalAccuracy property.
     *
     */
    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Sets the value of the altitude property.
     *
     */
    public void setAltitude(double value) {
        this.altitude = value;
    }

    /**
     * Sets the value of the gpsLock property.
     *
     */
    public void setGPSLock(int value) {
        this.gpsLock = value;
    }

    /**
     * Sets the value of the horizontalAccuracy property.
     *
     */
    public void setHorizontalAccuracy(double value) {
        this.horizontalAccuracy = value;
    }

    /**
     * Sets the value of the latitude property.
     *
     */
    public void setLatitude(double value) {
        // No range check: any double is stored, including NaN or values outside the usual latitude
        // range.
        this.latitude = value;
    }

    /**
     * Sets the value of the longitude property.
     *
     */
    public void setLongitude(double value) {
        this.longitude = value;
    }

    /**
     * Sets the value of the verticalAccuracy property.
     *
     */
    public void setVerticalAccuracy(double value) {
        this.verticalAccuracy = value;
    }
}
