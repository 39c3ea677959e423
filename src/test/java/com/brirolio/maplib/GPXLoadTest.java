/*
 * Loads GPX text into a GPX object and checks what it parses: waypoints into poi, tracks into trk
 * with segments and points, and the tour's settings into pref. Every test calls Misc.init and
 * GPX.init with a bare Activity first, and sets filename before GPXload. The second test saves the
 * loaded data and loads the written file again to compare.
 */
package com.brirolio.maplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brirolio.gpx2.App;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXLoadTest {

    @Test
    public void gpxFileGivesItsPointsSegmentsAndPref() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Misc.init(a);
        GPX.init(a);
        GPX gpx = new GPX();
        gpx.filename = "tour.gpx";
        gpx.GPXload(new String(App.resource("tour.gpx"), "UTF-8"));
        // Indices are zero-based, so poi[1] is the second of the three waypoints.
        assertEquals(3, gpx.poi.length);
        assertEquals("Chapelle", gpx.poi[1].name);
        assertEquals(45.003, gpx.poi[1].latitude, 1e-9);
        assertEquals(1, gpx.trk.length);
        assertEquals(5, gpx.trk[0].seg[0].wpt.length);
        assertEquals(450.0, gpx.trk[0].seg[0].wpt[2].altitude, 1e-9);
        assertEquals("Bienvenue au lac", gpx.pref.accroche);
        assertTrue(gpx.pref.filtres.isEmpty());
    }

    @Test
    public void savedTextsAndEmptySegmentsComeBackAsTheyWere() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Misc.init(a);
        GPX.init(a);
        GPX gpx = new GPX();
        gpx.filename = "lac.gpx";
        // The name and desc hold escaped entities that must come back decoded, and the first
        // trkseg has no points.
        gpx.GPXload("<gpx version=\"1.1\"><wpt lat=\"45.1\" lon=\"5.2\"><name>Col &amp; lac</name><desc>&lt;b&gt;Vue&lt;/b&gt; à 2 km</desc></wpt>"
                + "<trk><trkseg></trkseg><trkseg><trkpt lat=\"45.1\" lon=\"5.2\"></trkpt><trkpt lat=\"45.2\" lon=\"5.2\"></trkpt></trkseg></trk></gpx>");
        assertEquals("Col & lac", gpx.poi[0].name);
        // After GPXreduce and GPXsave, the file reached through Misc.givefile must give back the
        // same decoded texts, and seg[0] must be the two-point segment, so the empty one no longer
        // comes first.
        gpx.GPXreduce();
        gpx.GPXsave();
        GPX again = new GPX();
        again.filename = "lac.gpx";
        again.GPXload(Misc.lirefichierexterne(Misc.givefile("lac.gpx")));
        assertEquals("Col & lac", again.poi[0].name);
        assertEquals("<b>Vue</b> à 2 km", again.poi[0].desc);
        assertEquals(2, again.trk[0].seg[0].wpt.length);
    }
}
