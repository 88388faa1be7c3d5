// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps, whose served
// versions are AndroidX-based and need Google Play services): the callback that receives the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
