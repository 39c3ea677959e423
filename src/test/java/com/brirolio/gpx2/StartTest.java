package com.brirolio.gpx2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_avis5)));
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_main3)));
    }

    @Test
    public void refusedLocationShowsTheClosingAlert() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.answerPermission(activity, false));
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.txt_main10)));
        assertTrue(screen, !screen.contains(activity.getString(R.string.txt_avis5)));
    }
}
