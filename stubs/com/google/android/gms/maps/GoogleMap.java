package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK (a map renderer that needs Google Play services).
 * Draws nothing: it keeps what it is given (markers, circles, camera, traffic flag, info window
 * adapter and click listener) and lets callers read it back.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        /** A view for the whole window, or null to use the default frame with getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the default contents. */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private CameraUpdate lastCameraUpdate;
    private boolean trafficEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        lastCameraUpdate = update;
        cameraPosition = update.apply(cameraPosition);
    }

    /**
     * No animation here: the camera takes its final position at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** A copy, in the order the markers were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** A copy, in the order the circles were added. */
    public List<CircleOptions> getCircles() {
        return new ArrayList<CircleOptions>(circles);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The update given to the last moveCamera or animateCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }
}
