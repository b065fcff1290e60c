package com.synetia.mc.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Follows the device's position for the screen that created it. Nothing is sent back to the
 * screen: it reads latestLocation, latestAddress and hasLocationServices when it needs them.
 */
public class MCLocator implements LocationListener {
    private static final String TAG = "MCLocator";

    /**
     * MCToolbarActivity matches this code to call create again once the permission is granted.
     */
    public static final int PERMISSION_LOCATION = 1054;

    // Coarse updates are enough: a search near me and the town of a new member.
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    public Location latestLocation;
    // Written by the geocoding thread.
    public volatile Address latestAddress;
    public boolean hasLocationServices;

    private Activity mActivity;
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;

    public MCLocator(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starts following the position with every enabled provider, beginning with the latest fix
     * the device knows. Without the permission it is asked for, and MCToolbarActivity calls this
     * again once it is granted.
     */
    public void create() {
        // Either permission is enough. The request is made only when both are missing.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
            // No manager is set, so stop does nothing until create runs again with the permission.
            return;
        }

        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(mActivity.getApplicationContext());

        // Only enabled providers are listed.
        List<String> providers = mLocationManager.getProviders(true);
        // The passive provider only repeats the others' fixes.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        // False when no provider but the passive one is enabled. latestLocation then stays as it
        // was.
        hasLocationServices = !providers.isEmpty();

        Location lastKnown = null;
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by time among the providers. A provider with no fix is skipped.
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
            // Updates arrive on the main thread, with the coarse thresholds above.
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
        if (lastKnown != null) {
            // The screen has a position at once instead of waiting for the first update.
            onLocationChanged(lastKnown);
        }
    }

    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * create needs the activity, so it is not called after this.
     */
    public void releaseActivity() {
        mActivity = null;
    }

    /**
     * Keeps the fix and looks up its address on a background thread, since Geocoder blocks.
     */
    @Override
    public void onLocationChanged(Location location) {
        latestLocation = location;

        // Copied for the thread. mGeocoder is set in create before any update can arrive.
        final Geocoder geocoder = mGeocoder;
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        // When no address is found, the previous one stays.
                        latestAddress = addresses.get(0);
                    }
                } catch (IOException e) {
                    // A failed lookup, for instance without a network, also keeps the previous
                    // address.
                    Log.w(TAG, "No address for the location: " + e.getMessage());
                }
            }
        }).start();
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
