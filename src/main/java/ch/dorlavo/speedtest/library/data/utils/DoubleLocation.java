package ch.dorlavo.speedtest.library.data.utils;

/**
 * A location fix: time in ms, latitude, longitude and altitude, and its accuracy in metres.
 * All values are 0 until set.
 */
public class DoubleLocation {

    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
