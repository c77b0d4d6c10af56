/*
 * Feeds device positions from Android's LocationManager to a listener as GeoTags. startUpdates
 * needs both fine and coarse location permission. It first reports the last known network fix,
 * then subscribes to updates chosen by medium-accuracy criteria, with callbacks on the main
 * looper. The updatesRunning flag stops repeated starts from registering twice, and stopUpdates
 * clears it and unregisters this listener.
 */
package io.prover.swypeid.geopos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.prover.common.transport.model.GeoTag;
import io.prover.swypeid.SwypeIdApplication;

public class LocationServicesLocationProvider implements ILocationProvider, LocationListener {

    private static final String TAG = "LocationServicesLocatPr";
    private final ILocationUpdateListener listener;
    private LocationManager locationManager;
    private boolean updatesRunning = false;

    public LocationServicesLocationProvider(Context context, ILocationUpdateListener listener) {
        this.listener = listener;
        // A null context leaves the manager null, and startUpdates later fetches it from the
        // application.
        this.locationManager = (context == null) ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void startUpdates() {
        // Skipped while already registered. If permission was missing, the flag stayed false, so a
        // later call can retry once permission is granted.
        if (updatesRunning) {
            return;
        }
        SwypeIdApplication app = SwypeIdApplication.getApp();
        if (app != null
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (locationManager == null) {
                locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            }
            // Reporting the last known network fix gives the listener a position before the first
            // live update arrives; a null fix is skipped.
            Location lastKnownNetworkLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownNetworkLocation != null) {
                listener.onLocationUpdate(new GeoTag(lastKnownNetworkLocation));
            }
            // Requests updates with a minimum interval of 30000 ms and a minimum distance of 10
            // metres, delivered on the main looper.
            locationManager.requestLocationUpdates(30000L, 10,
                    createCriteria(), this, Looper.getMainLooper());
            updatesRunning = true;
        }
    }

    @Override
    public void stopUpdates() {
        this.updatesRunning = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void forceUpdate() {
        if (locationManager == null) {
            return;
        }
        try {
            // Asks for one fix whether or not updates are running; without permission, the
            // SecurityException is only logged.
            locationManager.requestSingleUpdate(createCriteria(), this, Looper.getMainLooper());
        } catch (SecurityException  se) {
            Log.e(TAG, "forceUpdate: ", se);
        }
    }

    private Criteria createCriteria() {
        // Medium accuracy and power, altitude required and no cost allowed; the platform picks a
        // provider that matches these criteria.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAltitudeRequired(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return criteria;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationUpdate(new GeoTag(location));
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
