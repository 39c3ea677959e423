/*
 * Checks the first screen after MainActivity starts: the answer to the location permission request
 * decides between the code dialog and a closing alert. Each test builds a fresh activity and reads
 * what it shows through Screen.texts, passing the screen text as the assertion message so a
 * failure prints it.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedLocationLeadsToTheCodeDialog() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.answerPermission(activity, true));
        String screen = Screen.texts(activity);
        // Both txt_avis5 and txt_main3 must be on screen together for the code dialog to count as
        // shown.
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_avis5)));
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_main3)));
    }

    @Test
    public void refusedLocationShowsTheClosingAlert() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.answerPermission(activity, false));
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_main10)));
        // The alert must replace the code dialog rather than appear beside it.
        assertTrue(screen, !screen.contains(activity.getString(R.string.txt_avis5)));
    }

    @Test
    public void interruptedLocationRequestCountsAsRefused() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the system's dialog ends with no answer: the app gets empty arrays
        shadowOf(activity).receiveResult(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(activity.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_CANCELED, null);
        Screen.settle(0);
        assertTrue(Screen.texts(activity), Screen.texts(activity).contains(activity.getString(R.string.txt_main10)));
    }
}
