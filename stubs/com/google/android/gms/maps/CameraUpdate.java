// Stand-in for the Google Maps Android SDK's CameraUpdate: a camera move that the map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after this update, given the map (its camera and view size). */
    abstract CameraPosition apply(GoogleMap map);
}
