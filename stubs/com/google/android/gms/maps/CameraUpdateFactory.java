// Stand-in for the Google Maps Android SDK's CameraUpdateFactory (the updates the code asks for).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Bearing and tilt become zero here, where the SDK keeps the camera's current
                // ones.
                return new CameraPosition(latLng, map.getCameraPosition().zoom, 0, 0);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Here too bearing and tilt drop to zero, unlike the SDK.
                return new CameraPosition(latLng, zoom, 0, 0);
            }
        };
    }

    /** Fits the bounds into the map view less the padding; like the map, fails while the view has no size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.view.getWidth() - 2 * padding;
                int height = map.view.getHeight() - 2 * padding;
                if (map.view.getWidth() == 0 || map.view.getHeight() == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                double x1 = GoogleMap.mercatorX(bounds.southwest.longitude), x2 = GoogleMap.mercatorX(bounds.northeast.longitude);
                double y1 = GoogleMap.mercatorY(bounds.northeast.latitude), y2 = GoogleMap.mercatorY(bounds.southwest.latitude);
                double tile = GoogleMap.TILE_DP * map.view.getResources().getDisplayMetrics().density;
                double zoomX = Math.log(Math.max(width, 1) / (tile * Math.max(x2 - x1, 1e-9))) / Math.log(2);
                double zoomY = Math.log(Math.max(height, 1) / (tile * Math.max(y2 - y1, 1e-9))) / Math.log(2);
                float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
                return new CameraPosition(GoogleMap.fromMercator((x1 + x2) / 2, (y1 + y2) / 2), zoom, 0, 0);
            }
        };
    }
}
