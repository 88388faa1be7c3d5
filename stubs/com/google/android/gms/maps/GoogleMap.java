// Stand-in for the Google Maps Android SDK's GoogleMap (com.google.android.gms:play-services-maps;
// the served versions are AndroidX-based and the renderer needs Google Play services). It renders
// nothing: it keeps the markers, circles, polylines, tile overlays and camera that the code sets,
// fetches the tile overlays' visible tiles in the background, and calls the code's listeners as a
// map does: taps on its MapView hit the info window, a marker or the map; camera moves report.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    static final int TILE_DP = 256;
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int MARKER_DP = 40;

    final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = 1;
    private boolean trafficEnabled, indoorEnabled = true, myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isIndoorEnabled() { return indoorEnabled; }
    public void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** What the map holds now (for looking at the map; a real map shows them). */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    /**
     * Neither getMarkers nor these three list getters exist on the SDK's GoogleMap; each returns a
     * copy, so changing a returned list leaves the map's own list alone.
     */
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        // Bearing and tilt are reset to zero after every move here, while the SDK keeps what the
        // update asks for.
        camera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)), 0, 0);
        placeInfoWindow();
        for (TileOverlay overlay : tileOverlays) {
            loadTiles(overlay);
        }
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** The stand-in draws nothing, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        loadTiles(overlay);
        return overlay;
    }

    /** Removes every marker, circle, polyline and tile overlay. */
    public void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        circles.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    /** Called by the model objects' remove(). */
    public void remove(Object shape) {
        // The SDK's GoogleMap has no public remove(Object); here the shape is dropped from
        // whichever of the four lists holds it.
        if (shape == infoWindowMarker) {
            hideInfoWindow(infoWindowMarker);
        }
        markers.remove(shape);
        circles.remove(shape);
        polylines.remove(shape);
        tileOverlays.remove(shape);
    }

    /** Fetches the tiles that the view shows at the camera's zoom, off the main thread as the map does. */
    public void loadTiles(final TileOverlay overlay) {
        // This public method is absent from the SDK; the camera's zoom is cut to a whole level, so
        // a zoom of 11.7 fetches level-11 tiles.
        final int zoom = (int) camera.zoom;
        final int count = 1 << zoom;
        double tile = TILE_DP * view.getResources().getDisplayMetrics().density;
        double halfWidth = view.getWidth() / 2.0 / tile, halfHeight = view.getHeight() / 2.0 / tile;
        double cx = mercatorX(camera.target.longitude) * count, cy = mercatorY(camera.target.latitude) * count;
        // Tile columns are clamped to 0..count-1 rather than wrapped, so a view across the 180°
        // meridian gets tiles from one side only, unlike the SDK's map, which repeats the world
        // sideways.
        final int x1 = clamp(cx - halfWidth, count), x2 = clamp(cx + halfWidth, count);
        final int y1 = clamp(cy - halfHeight, count), y2 = clamp(cy + halfHeight, count);
        tileLoader.execute(() -> {
            for (int x = x1; x <= x2; x++) {
                for (int y = y1; y <= y2; y++) {
                    overlay.putTile(x, y, zoom, overlay.getTileProvider().getTile(x, y, zoom));
                }
            }
        });
    }

    private static int clamp(double tile, int count) {
        return (int) Math.max(0, Math.min(count - 1, Math.floor(tile)));
    }

    /** A tap on the map view at (x, y): the info window shown, then the top marker there, else the map. */
    void tap(float x, float y) {
        if (infoWindow != null && x >= infoWindow.getTranslationX() && x <= infoWindow.getTranslationX() + infoWindow.getWidth()
                && y >= infoWindow.getTranslationY() && y <= infoWindow.getTranslationY() + infoWindow.getHeight()) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        float size = MARKER_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF point = toScreen(marker.getPosition());
            // The hit box is a fixed 40 dp square standing on the marker's point and centred on
            // it, whatever icon or anchor the marker has.
            if (Math.abs(point.x - x) <= size / 2 && y <= point.y && y >= point.y - size) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** Shows the marker's info window from the code's adapter, or its title and snippet. */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            // The SDK puts the getInfoContents view inside its default frame; here that view
            // becomes the whole window, with no frame.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
            window = text;
        }
        infoWindowMarker = marker;
        infoWindow = window;
        // The window is a live child view of the MapView here, whereas the SDK shows a still image
        // of it.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    /** Places the info window above its marker, measured and laid out as the view's child. */
    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        infoWindow.measure(unspecified, unspecified);
        infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
        PointF point = toScreen(infoWindowMarker.getPosition());
        infoWindow.setTranslationX(point.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(point.y - MARKER_DP * view.getResources().getDisplayMetrics().density - infoWindow.getMeasuredHeight());
    }

    /** The point on the view where the map shows the given position (Web Mercator). */
    public PointF toScreen(LatLng position) {
        // The SDK offers this only through getProjection().toScreenLocation, which returns whole
        // pixels in a Point; here it is public on the map and keeps fractions.
        double world = TILE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new PointF(
                (float) ((mercatorX(position.longitude) - mercatorX(camera.target.longitude)) * world + view.getWidth() / 2.0),
                (float) ((mercatorY(position.latitude) - mercatorY(camera.target.latitude)) * world + view.getHeight() / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double world = TILE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return fromMercator(mercatorX(camera.target.longitude) + (x - view.getWidth() / 2.0) / world,
                mercatorY(camera.target.latitude) + (y - view.getHeight() / 2.0) / world);
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
