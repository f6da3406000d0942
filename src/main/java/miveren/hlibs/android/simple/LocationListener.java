/*
 * Adapts the platform location listener to an A callback, so a caller can pass a lambda.
 */
package miveren.hlibs.android.simple;

import android.location.Location;
import android.os.Bundle;

import miveren.hlibs.java.A;

/**
 * Location listener that passes each fix to a lambda.
 */
public class LocationListener implements android.location.LocationListener {
    private A<Location> listener;

    public LocationListener(A<Location> listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only location updates are forwarded. The status and provider callbacks below do nothing,
        // so a disabled provider is never reported to the lambda.
        listener.a(location);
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
}
