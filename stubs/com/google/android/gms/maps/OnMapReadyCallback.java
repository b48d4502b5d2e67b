package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK (a map renderer that needs Google Play services).
 * Told by SupportMapFragment.getMapAsync when the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
