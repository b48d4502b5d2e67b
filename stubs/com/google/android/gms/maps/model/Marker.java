package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (a map renderer that needs Google Play services).
 * A marker on a GoogleMap: it starts from its MarkerOptions and keeps later changes.
 */
public final class Marker {

    private LatLng position;
    private final String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private Object tag;

    /**
     * @throws IllegalArgumentException when the options have no position
     */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
