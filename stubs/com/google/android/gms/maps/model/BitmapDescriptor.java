// Stand-in for the Google Maps Android SDK's BitmapDescriptor: a marker image, kept as the default
// marker's hue or an image resource id (the stand-in draws no marker).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The default marker's hue in degrees, or -1 for an image resource. */
    public final float hue;
    /** The image resource, or 0 for the default marker. */
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
