package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK (a map renderer that needs Google Play services).
 * A camera move, made by CameraUpdateFactory: either a target with a zoom, or bounds with a
 * padding. GoogleMap applies it.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Bounds move the target to their centre. With no view size to fit them into, the zoom is
     * kept.
     */
    CameraPosition apply(CameraPosition current) {
        if (bounds != null) {
            return new CameraPosition(bounds.getCenter(), current.zoom);
        }
        return new CameraPosition(target, zoom);
    }

    /** Null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /** Null for a target update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
