/*
 * Delivers fused location updates into a shared static last location and runs a UI runnable for
 * each fix. init must run first. It builds the callback and a high-accuracy request for updates
 * every second, accepting them as often as every half second, and it offers the location settings
 * screen when GPS is off. start and stop do nothing before init, and start also needs fine or
 * coarse location permission.
 */
package com.brirolio.misclib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class MiscLocation {

    private static Activity activity;
    private static final int LOCALISATION_INTERVAL = 1000;
    private static final int LOCALISATION_INTERVAL_MINI = 500;
    public static LocationRequest mLocationRequest;
    private static FusedLocationProviderClient mFusedLocationClient;
    private static LocationCallback locationCallback;
    public static Runnable updateUI;
    /**
     * Null until the first fix arrives. Each location in a batch overwrites it, so it ends on the
     * last one.
     */
    private static Location currentlocation;

    /**
     * updateUI_ must not be null, because the callback runs it for every delivered location.
     */
    public static void init(Activity activity, Runnable updateUI_) {
        MiscLocation.activity = activity;
        MiscLocation.updateUI = updateUI_;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    MiscLocation.currentlocation = location;
                    updateUI.run();
                }
            }
        };
        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(LOCALISATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCALISATION_INTERVAL_MINI);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Only the GPS provider is checked. When it is disabled, an alert is shown whose action
        // opens the system location settings.
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE) ;
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
        if (gps_enabled == false) {
            Alert.alerte(MiscLocation.activity.getResources().getString(R.string.txt_avis3), MiscLocation.activity.getResources().getString(R.string.txt_main6), 2, new ParamRunnable(null) {
                @Override
                public void run() {
                    MiscLocation.activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }, null);
        }


    }

    /**
     * True once init has created the request, whether or not updates were started.
     */
    public static boolean ison() {
        if (mLocationRequest == null) return false;
        return true;
    }

    public static void stopLocationUpdates() {
        if (activity == null) return;
        mFusedLocationClient.removeLocationUpdates(locationCallback);
    }
    public static void startLocationUpdates() {
        if (activity == null) return;

        // Either fine or coarse permission is enough; with neither, the call returns silently.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted
            return;
        }
        // Updates are delivered on the main looper, so updateUI runs on the UI thread.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
    }

    public static Location givelastlocation() {
        return currentlocation;
    }
}
