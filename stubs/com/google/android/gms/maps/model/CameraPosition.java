package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (a map renderer that needs Google Play services).
 * Where the camera of a GoogleMap looks: a target and a zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
