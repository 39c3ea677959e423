/*
 * Loads small GPX strings into GPX objects and checks the rules the walk, the list and the map
 * rest on: distance to the track, Walk's off-track warning, nearest-point search, the filtered
 * point list, and climb and distance totals. Expected distances come from
 * Location.distanceBetween, mostly with a one-metre tolerance.
 */
package com.brirolio.maplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the walk, the list and the map rest on: track distance, walking on and off the track, nearest point, filters, climb. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

    // a line going north along 5.0 E from 45.00 to 45.01, then east to 5.01 E
    static final String LINE = "<trk><trkseg>"
            + "<trkpt lat=\"45.000\" lon=\"5.000\"><ele>400</ele></trkpt>"
            + "<trkpt lat=\"45.010\" lon=\"5.000\"><ele>500</ele></trkpt>"
            + "<trkpt lat=\"45.010\" lon=\"5.010\"><ele>450</ele><name>Bout</name></trkpt>"
            + "</trkseg></trk>";

    static GPX gpx(String body) {
        GPX g = new GPX();
        // filename is set before GPXload, which receives the body wrapped in a gpx element;
        // nothing is read from disk.
        g.filename = "t.gpx";
        g.GPXload("<gpx version=\"3.00\">" + body + "</gpx>");
        return g;
    }

    static Location at(double lat, double lon) {
        // A fix with only latitude and longitude set, as nearpoint needs.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    static float metres(double lat, double lon, double lat2, double lon2) {
        // Distance in metres on the ellipsoid, the yardstick for every expected length here.
        float[] d = new float[1];
        Location.distanceBetween(lat, lon, lat2, lon2, d);
        return d[0];
    }

    @Test
    public void trackDistanceIsToTheNearestSegmentOrPoint() {
        GPX g = gpx(LINE);
        assertTrue(g.trackdistance(45.010, 5.000));
        assertEquals(0f, g.disttrack, 0f);
        // memok holds the index of what was nearest: point 1 here, segment 0 (from point 0) beside
        // the first leg, and point 2 past the end.
        assertEquals(1, g.memok);
        // beside the middle of the first segment: the height to the segment, not the distance to a point
        assertTrue(g.trackdistance(45.005, 5.001));
        assertEquals(metres(45.005, 5.000, 45.005, 5.001), g.disttrack, 1f);
        assertEquals(0, g.memok);
        // past the end: the distance to the last point
        assertTrue(g.trackdistance(45.010, 5.012));
        assertEquals(metres(45.010, 5.010, 45.010, 5.012), g.disttrack, 1f);
        assertEquals(2, g.memok);
        // far away still gives the distance
        assertTrue(g.trackdistance(46.0, 5.0));
        assertTrue(g.disttrack > 100000);
        // A file with a waypoint but no track gives false.
        assertFalse(gpx("<wpt lat=\"45\" lon=\"5\"><name>Seul</name></wpt>").trackdistance(45.0, 5.0));
    }

    @Test
    public void walkWarnsOnceEachTimeTheTrackIsLeftAfterBeingOnIt() {
        GPX g = gpx(LINE);
        // Walk's state lives in static calls, so init(null) resets it before this run of fixes.
        Walk.init(null);
        // Points 0.0001 to 0.0002 degrees east of the line, roughly 8 to 16 m, count as on the
        // track, while 157 m and 79 m count as off it.
        assertFalse(Walk.update(g, 45.005, 5.010));   // first fix, off the track
        assertFalse(Walk.update(g, 45.005, 5.008));   // still never on it
        assertFalse(Walk.update(g, 45.002, 5.0001));  // joins it
        assertFalse(Walk.update(g, 45.004, 5.0002));  // walks on it
        assertTrue(Walk.update(g, 45.005, 5.002));    // leaves it: 157 m away
        assertFalse(Walk.update(g, 45.006, 5.003));   // still away
        assertFalse(Walk.update(g, 45.007, 5.0001));  // back on it
        assertTrue(Walk.update(g, 45.008, 5.001));    // leaves again: 79 m away
        // A null GPX gives false rather than throwing.
        assertFalse(Walk.update(null, 45.0, 5.0));
    }

    @Test
    public void nearPointIsTheClosestPoiOrCommentedTrackPointWithinTheRadius() {
        GPX g = gpx("<wpt lat=\"45.0102\" lon=\"5.0100\"><name>Croix</name></wpt>" + LINE);
        // Bout is the third point of the first segment of the first track, the only named track
        // point.
        Waypoint bout = g.trk[0].seg[0].wpt[2];
        assertSame(bout, g.nearpoint(at(45.0100, 5.0101), 35f));      // Bout 8 m, Croix 23 m
        assertSame(g.poi[0], g.nearpoint(at(45.0103, 5.0100), 35f)); // Croix 11 m, Bout 33 m
        // At 45.0100, 5.0000 only the unnamed second track point is close; Croix and Bout are far
        // beyond 35 m.
        assertNull(g.nearpoint(at(45.0100, 5.0000), 35f));           // only an uncommented point is near
        assertNull(g.nearpoint(at(45.0100, 5.0150), 35f));           // Bout is 394 m away
    }

    static String poi(String name, String filters) {
        // Filters go in the comment as ## plus Base64 of a JSON object with Photo and Filters,
        // where Filters is written title#item.
        String cmt = filters == null ? "" : "<cmt>##" + android.util.Base64.encodeToString(
                ("{\"Photo\":\"\",\"Filters\":\"" + filters + "\"}").getBytes(), android.util.Base64.NO_WRAP) + "</cmt>";
        return "<wpt lat=\"45.0\" lon=\"5.0\"><name>" + name + "</name>" + cmt + "</wpt>";
    }

    static String names(Liste[] l) {
        StringBuilder b = new StringBuilder();
        // Names are joined with spaces in list order, so a whole list can be compared as one
        // string.
        for (Liste li : l) b.append(li.text).append(' ');
        return b.toString().trim();
    }

    @Test
    public void filtersHideThePointsWhoseValueIsAnotherItem() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Misc.init(a);
        // Misc and GPX are both set up from the same activity before the file is loaded.
        GPX.init(a);
        // One filter, Theme, with items Tous, Nature and Histoire; selected [2] picks Histoire.
        GPX g = gpx("<pref>{\"filtres\":[{\"title\":\"Theme\",\"items\":[\"Tous\",\"Nature\",\"Histoire\"]}],\"selected\":[2]}</pref>"
                + poi("Arbre", "Theme#nature") + poi("Chateau", "Theme#Histoire") + poi("Mairie", null) + poi("Pont", "Theme#Autre"));
        assertTrue(g.hasfilters());
        // Arbre, tagged nature, is hidden, while Mairie with no filter and Pont with an item
        // outside the list stay; the next check shows that nature matches Nature whatever the
        // case.
        assertEquals("Chateau Mairie Pont", names(g.listpoi(true, null, true)));
        // With false as the first argument, every point is listed whatever the selection.
        assertEquals("Arbre Chateau Mairie Pont", names(g.listpoi(false, null, true)));
        g.pref.selected[0] = 1;
        assertEquals("Arbre Mairie Pont", names(g.listpoi(true, null, true)));
        g.pref.selected[0] = 0;
        // Index 0, Tous, hides nothing.
        assertEquals("Arbre Chateau Mairie Pont", names(g.listpoi(true, null, true)));
    }

    @Test
    public void climbAndDistancesCountFromTheStartOfEachLine() {
        // the middle point of the first line is a step
        GPX g = gpx(LINE.replace("<ele>500</ele>", "<ele>500</ele><name>Etape</name><inf>6</inf>") + "<trk><trkseg>"
                + "<trkpt lat=\"45.100\" lon=\"5.000\"><ele>1000</ele></trkpt>"
                + "<trkpt lat=\"45.101\" lon=\"5.000\"><ele>1001</ele></trkpt>"
                + "<trkpt lat=\"45.102\" lon=\"5.000\"><ele>1030</ele></trkpt>"
                + "</trkseg></trk>");
        Segment first = g.trk[0].seg[0], second = g.trk[1].seg[0];
        // The first line goes 400, 500, 450, so only the 100 m rise counts.
        assertEquals(100, first.deniveleetotale, 0.01);
        // A point's denivelee is the climb from the start of its own line, 100 at Bout.
        assertEquals(100, first.wpt[2].denivelee, 0.01);
        // distancetotale adds the lengths of both legs.
        assertEquals(metres(45.0, 5.0, 45.01, 5.0) + metres(45.01, 5.0, 45.01, 5.01), first.distancetotale, 1);
        // The second line rises 1 m and then 29 m. The 1 m rise is not counted at point 1, yet the
        // total is 30 m, so the height reference stays at 1000 until a counted rise.
        assertEquals(0, second.wpt[1].denivelee, 0.01);  // a rise under 2 m does not count
        assertEquals(30, second.deniveleetotale, 0.01);
        assertEquals(metres(45.1, 5.0, 45.102, 5.0), second.distancetotale, 1);
        // Etape restarts the step counts, so Bout's distanceetape is the east leg alone; its
        // deniveleeetape is 0 because going from 500 to 450 is a drop.
        assertEquals(metres(45.01, 5.0, 45.01, 5.01), first.wpt[2].distanceetape, 1);
        assertEquals(0, first.wpt[2].deniveleeetape, 0.01);
        // no step on the second line: its distance and climb since the step are its own
        assertEquals(second.wpt[2].distance, second.wpt[2].distanceetape, 0.01);
        // The end of the second line is 30 m above its start, because counting restarts on each
        // line.
        assertEquals(30, second.wpt[2].deniveleeetape, 0.01);
    }
}
