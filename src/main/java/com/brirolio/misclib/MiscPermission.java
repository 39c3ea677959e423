/*
 * Checks runtime permissions through EasyPermissions and runs one shared static callback once a
 * check passes. Camera, microphone and storage are chained, each granted check calling the next,
 * so checkCamera reaches the callback only after all three. The GPS, camera-only and
 * activity-recognition checks go straight to the callback. After a grant, EasyPermissions calls
 * the method annotated with that request code again, which now finds the permission and continues.
 * A denied GPS request leads to an alert that closes the app; any other denial still runs the
 * callback.
 */
package com.brirolio.misclib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MiscPermission implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    public static final int REQUEST_PERMISSION_GPS = 1002;
    public static final int REQUEST_PERMISSION_PEDO = 1005;
    public static final int REQUEST_PERMISSION_CAMERA = 1006;
    public static final int REQUEST_PERMISSION_CAMERA_ONLY = 1007;
    public static final int REQUEST_PERMISSION_MICRO = 1008;
    public static final int REQUEST_PERMISSION_FILE = 1009;

    /**
     * Static, so the last initcallback call applies to every instance. When it is null, nothing
     * runs at the end of a check.
     */
    private static Runnable callback;


    static public void initcallback(Runnable call)
    {
        MiscPermission.callback = call;
    }

    /**
     * For codes other than GPS the callback runs even though the permission is missing, so the
     * callback cannot assume the permission was granted.
     */
    public void denied(int request) {
        if (request == REQUEST_PERMISSION_GPS) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_main10), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    Misc.closeapp();
                }
            }, null);
        }  else {
            if (MiscPermission.callback != null)
                MiscPermission.callback.run();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_GPS)
    public void checkGPS() {
        // Every check uses Misc.activity for the permission test, the request and the rationale
        // string, so it must be set before any check.
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req2),
                    REQUEST_PERMISSION_GPS, perm);
            // Do not have permissions, request them now
        } else {
            if (MiscPermission.callback != null)
                MiscPermission.callback.run();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_CAMERA_ONLY)
    public void checkCameraOnly() {
        String perm = Manifest.permission.CAMERA;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req3),
                    REQUEST_PERMISSION_CAMERA_ONLY, perm);
            // Do not have permissions, request them now
        } else {
            if (MiscPermission.callback != null)
                MiscPermission.callback.run();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_CAMERA)
    public void checkCamera() {
        // Camera
        String perm = Manifest.permission.CAMERA;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req3),
                    REQUEST_PERMISSION_CAMERA, perm);
            // Do not have permissions, request them now
        } else {
            // With camera granted, the chain goes on to the microphone and then storage before the
            // callback.
            checkMicro();
        }


    }


    @AfterPermissionGranted(REQUEST_PERMISSION_MICRO)
    public void checkMicro() {
        String perm = Manifest.permission.RECORD_AUDIO;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req4),
                    REQUEST_PERMISSION_MICRO, perm);
        } else {
            checkFile();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_FILE)
    public void checkFile() {
        // Storage is the last link of the camera chain. checkFile called alone also ends in the
        // callback.
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req1),
                    REQUEST_PERMISSION_FILE, perm);
            // Do not have permissions, request them now
        } else {
            if (MiscPermission.callback != null)
                MiscPermission.callback.run();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_PEDO)
    public void checkPedo() {
        String perm = Manifest.permission.ACTIVITY_RECOGNITION;
        if (!EasyPermissions.hasPermissions(Misc.activity, perm)) {
            EasyPermissions.requestPermissions(Misc.activity, Misc.activity.getResources().getString(R.string.rsc_req5),
                    REQUEST_PERMISSION_PEDO, perm);
        } else {
            if (MiscPermission.callback != null)
                MiscPermission.callback.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is read. Every request here
        // asks for one permission. Denials, and interrupted requests that deliver empty arrays, are
        // handled by denied() and never passed to EasyPermissions.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            this.denied(requestCode);
        } else {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    /**
     * Grants are handled by the annotated methods that EasyPermissions calls again, so nothing is
     * needed here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(Misc.activity.getApplicationContext(), "Denied " + requestCode, Toast.LENGTH_LONG).show();

    }
}
