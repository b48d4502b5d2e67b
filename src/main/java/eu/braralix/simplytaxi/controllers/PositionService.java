/*
 * Follows the device's location for bound clients. onCreate fetches the LocationManager, and a
 * client binds through LocationServiceBinder and calls startTracking with an accuracy code. That
 * code picks GPS or network and registers the one shared listener, which writes each location to
 * the static ShellActivity.userPosition. stopTracking, also run by onDestroy, unregisters that
 * listener.
 */
package eu.braralix.simplytaxi.controllers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import eu.braralix.simplytaxi.activities.ShellActivity;

/**
 * Follows the device's position and keeps the last fix in ShellActivity.userPosition.
 */
public class PositionService extends Service {

    private static final String TAG = "PositionService";

    /**
     * Accuracy code of ShellActivity.powerTypeSelected that asks for GPS; the others (102
     * balanced, 104 low power) use the network provider.
     */
    public static final int HIGH_ACCURACY = 100;

    /**
     * This is the minimum time between updates. The distance threshold passed with it is 0, so
     * only time limits how often locations arrive.
     */
    private static final long MIN_TIME_MS = 1000;

    private final IBinder binder = new LocationServiceBinder();

    private LocationManager locationManager;

    /**
     * A single listener instance lets stopTracking remove exactly what startTracking registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each location replaces the previous one, with no check of accuracy or provider.
            ShellActivity.userPosition = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Gives a bound client this very instance, so it can call startTracking and stopTracking
     * directly.
     */
    public class LocationServiceBinder extends Binder {
        public PositionService getService() {
            return PositionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("MissingPermission")
    public void startTracking(int powerType) {
        // Any code other than 100 selects the network provider; for example, 102 and 104 both do.
        String provider = powerType == HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // The main looper delivers the fixes, whatever thread asks (the page's bridge too).
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            // A failure such as a missing permission or an unknown provider is only logged, and no
            // locations arrive afterwards.
            Log.e(TAG, "Exception: " + e);
        }
    }

    public void stopTracking() {
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }
}
