/*
 * Wraps the map fragment's view in a layout that tracks touches and passes each touch-down to the
 * host activity before the map handles it. onCreateView builds the wrapper, sets the background
 * and requests the map once. onMapReady then sets the initial camera and the controls.
 */
package ch.dorlavo.android.commons.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.dorlavo.android.commons.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map fragment whose map view is wrapped in a layout that tracks touches
 * and forwards touch-down events to the hosting activity.
 */
public class CustomSupportMapFragment
        extends SupportMapFragment
        implements OnMapReadyCallback {

    /**
     * The value -1 marks the colour as not yet read, so the lookup repeats on each view creation
     * until it succeeds.
     */
    private int backgroundColor = -1; // not fetched yet
    private GoogleMap map;

    private View contentView;
    private TouchInterceptFrameLayout container;
    private boolean touchInProgress = false;
    /**
     * Fragment fields outlive view recreation, so this limits getMapAsync to one call per fragment
     * instance.
     */
    private boolean mapRequested = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The wrapper is built even when the superclass returns no view; in that case the empty
        // wrapper is returned and no map is requested.
        this.container = new TouchInterceptFrameLayout(getActivity());
        if(null != contentView) {
            this.container.addView(contentView);
        }

        if(null != contentView) {
            if(-1 == this.backgroundColor) {
                Resources res = getResources();
                if(null != res) {
                    try {
                        this.backgroundColor = res.getColor(R.color.darkerGrey);
                    }
                    catch(Exception e) {
                        String tag = CustomSupportMapFragment.class.getSimpleName() +
                                "#onCreateView";
                        String errMsg = "Could not fetch the maps background color from the " +
                                "resources.";
                        Log.e(tag, errMsg, e);
                    }
                }
            }

            // The fetched value only signals that the colour resource resolves; the background
            // itself is set from the resource id.
            if(-1 != this.backgroundColor) {
                this.contentView.setBackgroundResource(R.color.darkerGrey);
            }

            // initiate map loading, once: a recreated view keeps the map and its settings
            if(!mapRequested) {
                mapRequested = true;
                getMapAsync(this);
            }
        }

        return this.container;
    }

    private class TouchInterceptFrameLayout
            extends FrameLayout
    {
        public TouchInterceptFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Only an action equal to ACTION_DOWN is forwarded. The activity sees the event first,
            // and the call to super still passes it on to the map.
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchInProgress = true;

                // The context is whatever getActivity returned when onCreateView built this
                // layout.
                Context container = getContext();
                if(container instanceof Activity) {
                    Activity parentActivity = (Activity) container;
                    parentActivity.onTouchEvent(ev);
                }
            }

            if(ev.getAction() == MotionEvent.ACTION_UP) {
                touchInProgress = false;
            }

            return super.dispatchTouchEvent(ev);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Animates to fixed coordinates at zoom level 8, then enables the zoom controls and the
        // compass.
        if(null != this.map) {
            LatLng center = new LatLng(46.954012, 8.415527);

            // initial camera position
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 8f));

            this.map.getUiSettings().setZoomControlsEnabled(true);
            this.map.getUiSettings().setCompassEnabled(true);

            this.map.setMapType(1);
        }

    }

    /**
     * Returns the map view from the superclass rather than the touch wrapper, so callers of
     * getView work on the map view directly.
     */
    @Override
    public View getView() {
        return contentView;
    }
}
