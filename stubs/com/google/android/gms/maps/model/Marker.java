// Stand-in for the Google Maps Android SDK's Marker: a marker that the map holds.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() { return options.getPosition(); }
    public String getTitle() { return options.getTitle(); }
    public String getSnippet() { return options.getSnippet(); }
    /** The marker's image (the real Marker keeps it for drawing). */
    public BitmapDescriptor getIcon() { return options.getIcon(); }
    public void showInfoWindow() { map.showInfoWindow(this); }
    public void hideInfoWindow() { map.hideInfoWindow(this); }
    public boolean isInfoWindowShown() { return map.isInfoWindowShown(this); }
    public void remove() { map.remove(this); }
}
