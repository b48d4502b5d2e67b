/*
 * Slides a marker to a new position over three seconds. It does this by re-posting one Runnable on
 * the main looper every 16 ms. Each frame turns the elapsed fraction into an eased value and asks
 * the given LatLngInterpolator for the point between the start and target positions.
 */
package eu.braralix.simplytaxi.controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves markers smoothly on the UI thread.
 */
public class MarkerAnimation {

    private static final long DURATION_MS = 3000;
    private static final long FRAME_MS = 16;

    /**
     * Moves marker from where it is to finalPosition in DURATION_MS, one step every FRAME_MS,
     * and ends exactly on finalPosition.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is the fraction of elapsed time. For example, 1500 ms after the start gives
                // 0.5, which the ease-in-out curve also maps to 0.5. From 3000 ms on, the fraction
                // is 1 or more.
                float t = (float) (SystemClock.uptimeMillis() - start) / DURATION_MS;
                if (t < 1) {
                    float v = interpolator.getInterpolation(t);
                    marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    // The last frame snaps to the exact target, and posting nothing more ends the
                    // loop.
                    marker.setPosition(finalPosition);
                }
            }
        });
    }
}
