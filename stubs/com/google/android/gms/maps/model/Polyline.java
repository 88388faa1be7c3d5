// Stand-in for the Google Maps Android SDK's Polyline: a line that the map holds.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }
    public void remove() { map.remove(this); }
}
