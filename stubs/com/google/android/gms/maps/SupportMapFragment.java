// Stand-in for the Google Maps Android SDK's SupportMapFragment, as a support-v4 fragment (the
// served SDK's fragment is AndroidX-based). Its view is a MapView; getMapAsync hands the map to the
// callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new MapView(getActivity());
        } else if (mapView.getParent() != null) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        new Handler(Looper.getMainLooper()).post(this::deliverMap);
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (mapView != null) {
            new Handler(Looper.getMainLooper()).post(this::deliverMap);
        }
    }

    private void deliverMap() {
        List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(mapView.getMap());
        }
    }
}
