package eu.braralix.simplytaxi.controllers;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point between a (fraction 0) and b (fraction 1), used to move markers.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Along the great circle through a and b, at constant speed.
     */
    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat1 = Math.toRadians(a.latitude);
            double lng1 = Math.toRadians(a.longitude);
            double lat2 = Math.toRadians(b.latitude);
            double lng2 = Math.toRadians(b.longitude);
            double angle = angleBetween(lat1, lng1, lat2, lng2);
            double sinAngle = Math.sin(angle);
            if (sinAngle < 1E-6) {
                // Same or opposite points: a straight line in degrees.
                return new LatLng(a.latitude + fraction * (b.latitude - a.latitude),
                        a.longitude + fraction * (b.longitude - a.longitude));
            }
            // Weights of a and b as unit vectors, then back to latitude and longitude.
            double wa = Math.sin((1 - fraction) * angle) / sinAngle;
            double wb = Math.sin(fraction * angle) / sinAngle;
            double x = wa * Math.cos(lat1) * Math.cos(lng1) + wb * Math.cos(lat2) * Math.cos(lng2);
            double y = wa * Math.cos(lat1) * Math.sin(lng1) + wb * Math.cos(lat2) * Math.sin(lng2);
            double z = wa * Math.sin(lat1) + wb * Math.sin(lat2);
            return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
                    Math.toDegrees(Math.atan2(y, x)));
        }

        // Central angle in radians (haversine formula).
        private static double angleBetween(double lat1, double lng1, double lat2, double lng2) {
            double sinDLat = Math.sin((lat2 - lat1) / 2);
            double sinDLng = Math.sin((lng2 - lng1) / 2);
            double h = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLng * sinDLng;
            return 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
        }
    }
}
