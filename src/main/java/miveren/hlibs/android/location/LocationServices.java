package miveren.hlibs.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.android.simple.LocationListener;
import miveren.hlibs.java.A;

/**
 * Starts one location lookup on construction. The result goes once to the callback and to
 * lastLocation, and updates stop after the first fix or after 15 seconds.
 */
public class LocationServices {
    protected LocationManager locationManager;
    public Location lastLocation;
    public boolean _isResultted = false;
    private A<Location> resultCallback;
    private final Context appContext;
    protected LocationListener locationListener;

    /**
     * Each instance keeps its own flag, which stopUpdate also reads.
     */
    private boolean lowPowerMode;

    public LocationServices(Context context, boolean _lowPowerMode) {
        this(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), _lowPowerMode, null);
    }

    public LocationServices(Context context, boolean _lowPowerMode, A<Location> resultCallback) {
        this(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), _lowPowerMode, resultCallback);
    }

    public LocationServices(Context context, LocationManager locationManager, boolean lowPowerMode) {
        this(context, locationManager, lowPowerMode, null);
    }

    /**
     * The locationManager passed in is used for queries and registration, but the field stays null
     * until stopUpdate fetches a manager from appContext.
     */
    public LocationServices(Context context, LocationManager locationManager, boolean _lowPowerMode, A<Location> resultCallback) {
        this.appContext = context;
        this.resultCallback = resultCallback;
        this.lowPowerMode = _lowPowerMode;


        // GPS state is read from the context's own manager. When GPS is off, the callback gets
        // null, nothing is registered and locationListener stays null.
        boolean isGpsEnable = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGpsEnable) {
            deliver(null);
            return;
        }

        try {
            // The first fix wins. deliver drops the callback once it has had its value, so the
            // stopUpdate after it and the 15-second timer call it no more.
            locationListener = new LocationListener(location -> {
                lastLocation = location;
                if (location != null) {
                    deliver(location);
                }


                _isResultted = true;

                stopUpdate();
            });

            Location l = null;
            // minTime is 15 min = 900000 ms, or 5 min = 300000 ms in low-power mode. Min distance
            // is 500 m in both cases.
            long lastKnowUpdateTime = 15 * 60 * 1000L;
            // Low-power mode skips the passive cache and the network provider, leaving GPS only.
            if (lowPowerMode) {
                lastKnowUpdateTime = 5 * 60 * 1000L;
            } else if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (l == null && !lowPowerMode && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, lastKnowUpdateTime, 500f, locationListener, Looper.getMainLooper());
            }
            if (l == null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lastKnowUpdateTime, 500f, locationListener, Looper.getMainLooper());
            }

            // A cached passive fix is delivered at once, and in that case no updates were
            // requested.
            if (resultCallback != null && l != null) {
                deliver(l);
                stopUpdate();
            }

            _isResultted = l != null;
            lastLocation = l;

            // Stops updates after 15 seconds even if no fix has arrived.
            new Handler(Looper.getMainLooper()).postDelayed(this::stopUpdate, 15 * 1000);

        } catch (Exception e) {
            // On API 23+, registering without location permission throws SecurityException, which
            // lands here. The lookup ends as it does with GPS off: the callback gets null.
            Ui.showUiToast(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "Please open app and allow access GPS location!" : "Cant get you location!");
            deliver(null);
        }
    }

    /**
     * Hands the callback its one value; it is dropped first, so any later call finds none.
     */
    private void deliver(Location location) {
        A<Location> callback = resultCallback;
        resultCallback = null;
        if (callback != null) {
            callback.a(location);
        }
    }

    public static boolean isEnable(LocationManager locationManager) {
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Distinct request codes let onRequestPermissionsResult tell the two prompts apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 12001;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 12002;

    public static void requestGPSPermisson(@NonNull Activity activity) {
        // Below API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Here, activity is the current activity
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        }
    }

    public void stopUpdate() {
        if (locationManager == null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // removeUpdates throws on a null listener, which is the case when the constructor
            // returned early.
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
        }

        if (resultCallback != null) {
            // Sends the passive last-known location, or null in low-power mode, when there is no
            // passive provider, or when the location permission is refused (the read throws).
            Location last = null;
            try {
                last = locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER) && !lowPowerMode ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
            } catch (SecurityException ignored) {
            }
            deliver(last);
        }

        _isResultted = true;
    }
}
