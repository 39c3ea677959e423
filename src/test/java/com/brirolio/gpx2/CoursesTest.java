package com.brirolio.gpx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolio.maplib.Parcours;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    @Test
    public void knownCodeDownloadsStoresAndOpensTheCourse() throws Exception {
        App.server();
        App.tour("TOUR1");
        MainActivity a = App.start();
        Screen.type(a, "TOUR1");
        Screen.press(a, "OK");
        Screen.settle(2);
        assertTrue(Screen.texts(a).contains("Bonne balade"));
        Screen.press(a, "OK");
        Screen.settle(2);
        assertTrue(Misc.givefile("tour.zip").exists());
        assertEquals("TOUR1", Parcours.loadall().get(0).code);
        assertTrue(Screen.texts(a).contains("Bienvenue au lac"));
        Screen.settle(4);
        String menu = Screen.texts(a);
        assertTrue(menu, menu.contains(a.getString(R.string.menu_1).toUpperCase()));
        assertTrue(menu, menu.contains(a.getString(R.string.menu_3).toUpperCase()));
    }
}
