/*
 * Drives MainActivity under AppRunner through a course opened from a served tour, then checks what
 * a configuration change, two back presses and stopping leave behind. Each test starts with
 * open(), which starts App.server, calls App.tour with TOUR1, grants the permission, types the
 * code, confirms two dialogs and asserts GPX.status 24 before handing back the controller. Later
 * assertions compare against that same status. Misc.width, Misc.height and GPX.status are static
 * fields, so the tests read shared state rather than asking the activity.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.brirolio.maplib.GPX;
import com.brirolio.misclib.Misc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

/** The shell around a course: rotation, back, and what the app keeps when it stops (J4-J6). */
@RunWith(AppRunner.class)
public class ShellTest {

    private ActivityController<MainActivity> open() throws Exception {
        App.server();
        App.tour("TOUR1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.answerPermission(c.get(), true);
        Screen.type(c.get(), "TOUR1");
        Screen.press(c.get(), "OK");
        // The second OK is pressed only once the first one's result has settled; the longer settle
        // after it lets that work finish before GPX.status is read.
        Screen.settle(2);
        Screen.press(c.get(), "OK");
        Screen.settle(6);
        assertEquals(24, GPX.status);
        return c;
    }

    @Test
    public void rotationLaysTheMenuOutAgain() throws Exception {
        ActivityController<MainActivity> c = open();
        int width = Misc.width;
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        Screen.settle(1);
        // Landscape swaps the screen's sides, so the width recorded in portrait must now be
        // Misc.height, which shows the sizes were measured again after the change.
        assertEquals(width, Misc.height);
        assertEquals(24, GPX.status);
        // Menu labels are matched upper-cased, the same form press uses in the next test.
        assertTrue(Screen.texts(c.get()).contains(c.get().getString(R.string.menu_1).toUpperCase()));
    }

    @Test
    public void backFromTheWalkMapReturnsToTheMenuThenAsksBeforeLeaving() throws Exception {
        ActivityController<MainActivity> c = open();
        Screen.press(c.get(), c.get().getString(R.string.menu_1).toUpperCase());
        Screen.settle(1);
        assertEquals(4, GPX.status);
        // The first back press must leave status 4 and come back to 24; the second, from there,
        // must only show the txt_main7 question instead of leaving.
        c.get().onBackPressed();
        Screen.settle(1);
        assertEquals(24, GPX.status);
        c.get().onBackPressed();
        Screen.settle(1);
        assertTrue(Screen.texts(c.get()).contains(c.get().getString(R.string.txt_main7)));
    }

    @Test
    public void aPreferenceFileWithoutASectionIsCompletedAtTheNextSave() throws Exception {
        // The file is written before open() so the app reads this incomplete object at start: it
        // has no Walk section and Options has no Language.
        java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(""), "@pref.prf");
        Files.write(f.toPath(), "{\"Destroy\":false,\"Date\":1,\"Options\":{\"Sonok\":false},\"GPXNames\":[]}".getBytes("UTF-8"));
        ActivityController<MainActivity> c = open();
        Screen.press(c.get(), c.get().getString(R.string.menu_1).toUpperCase());
        Screen.settle(1);
        // Reading the file right after pressing menu_1 shows a save happened by then, with the
        // course name put into GPXNames and the missing keys filled in.
        JSONObject pref = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals("tour", pref.getJSONArray("GPXNames").getString(0));
        assertTrue(pref.getJSONObject("Walk").has("ZoomOn") && pref.getJSONObject("Options").has("Language"));
    }

    @Test
    public void stoppingSavesThePreferences() throws Exception {
        ActivityController<MainActivity> c = open();
        // Date is compared in whole seconds, so before is truncated the same way, and >= accepts a
        // save within the same second.
        long before = System.currentTimeMillis() / 1000;
        c.pause().stop();
        JSONObject pref = new JSONObject(new String(Files.readAllBytes(Misc.givefile("@pref.prf").toPath()), "UTF-8"));
        assertTrue(pref.getBoolean("Destroy"));
        assertTrue(pref.getLong("Date") >= before);
    }
}
