/*
 * End-to-end tests that drive MainActivity through Screen helpers against a local course server in
 * App.data. Each test starts a server folder and publishes courses, then types or scans a code. It
 * then checks the texts on screen, the files stored through Misc and the list from
 * Parcours.loadall. The helpers at the end wait in real time for the app's threads, find tiles by
 * label and build barcode images. A later app start in the same test goes through nextStart, so
 * the earlier run has settled first.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** J7-J15 and J22: courses added by code or QR code, stored, updated, deleted, loaded and nested. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera stand-in decodes real pixels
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
        // Waits long enough for the intro to give way to the menu before its texts are read.
        Screen.settle(4);
        String menu = Screen.texts(a);
        assertTrue(menu, menu.contains(a.getString(R.string.menu_1).toUpperCase()));
        assertTrue(menu, menu.contains(a.getString(R.string.menu_3).toUpperCase()));
    }

    @Test
    public void introTappedWhileItSlidesInOpensTheMenu() throws Exception {
        App.server();
        App.tour("TOUR1");
        MainActivity a = App.start();
        Screen.type(a, "TOUR1");
        Screen.press(a, "OK");
        assertTrue(until(a, "Bonne balade"));
        Screen.press(a, "OK");
        // no clock time passes: the intro is still sliding in when it is tapped
        for (int i = 0; i < 60 && !Screen.texts(a).contains("Bienvenue au lac"); i++) Screen.settle(0);
        assertTrue(Screen.press(a, "Bienvenue au lac"));
        Screen.settle(1);
        assertTrue(Screen.texts(a), Screen.texts(a).contains(a.getString(R.string.menu_1).toUpperCase()));
    }

    @Test
    public void unknownOrOutdatedCodeIsRefusedAndNothingIsStored() throws Exception {
        App.server();
        // OLD1 is published with a past validity in Desclong, so its code should be refused just
        // like an unknown one.
        App.publish(App.tour("OLD1").put("Desclong", "V01/01/2020?31/12/2020"));
        String refusal = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.txt_avis4);
        MainActivity a = App.start();
        Screen.type(a, "NOPE");
        Screen.press(a, "OK");
        // The refusal text appears once for the unknown code.
        assertTrue(until(() -> count(Screen.texts(a), refusal) == 1));
        // The refusal's OK closes the app (not pressed here, the alert stays): the user starts it again.
        MainActivity b = App.start();
        Screen.type(b, "OLD1");
        Screen.press(b, "OK");
        // Not asserted itself, because the next assertion reports the count with the screen texts.
        until(() -> count(Screen.texts(b), refusal) == 2);
        String s = Screen.texts(b);
        // The count of 2 includes the first start's alert, which was never dismissed.
        assertEquals(s, 2, count(s, refusal));
        assertFalse(s, s.contains("Bonne balade"));
        assertFalse(Misc.givefile("tour.zip").exists());
        assertTrue(Parcours.loadall().isEmpty());
    }

    @Test
    public void emptyCodeOrUnopenableLinkReturnToTheChooserAndJsonOrHashFormsSendTheCodeAlone() throws Exception {
        App.server();
        App.tour("TOUR1");
        App.course("TOUR2", "sentier", "sentier.gpx", App.resource("courses-sentier.gpx"));
        String ask = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.txt_avis5);
        MainActivity a = App.start();
        Screen.type(a, "");
        Screen.press(a, "OK");
        assertTrue(Screen.texts(a).contains(ask));
        Screen.type(a, "https://www.example.org/rando"); // no browser on this phone
        Screen.press(a, "OK");
        assertTrue(Screen.texts(a).contains(ask));
        // No demand is recorded yet, since neither entry reached the server.
        assertFalse(new File(App.data, "www.vendor.example/demands.txt").exists());
        add(a, "{\"Code\":\"TOUR1\",\"Password\":\"secret\"}", "Bienvenue au lac");
        MainActivity b = nextStart();
        View tile = tile(b, "TOUR1");
        // The first child of the tile's parent is taken as the button for a new code.
        View newcode = ((ViewGroup) tile.getParent()).getChildAt(0);
        Screen.touch(b, x(newcode), y(newcode), x(newcode), y(newcode));
        add(b, "TOUR2#secret", a.getString(R.string.menu_1).toUpperCase());
        List<String> codes = new ArrayList<>();
        for (Parcours p : Parcours.loadall()) codes.add(p.code);
        assertTrue(codes.toString(), codes.contains("TOUR1") && codes.contains("TOUR2"));
        String demands = new String(Files.readAllBytes(new File(App.data, "www.vendor.example/demands.txt").toPath()), "UTF-8");
        // Each demand line starts with the code followed by a tab, and the password never appears.
        assertTrue(demands, demands.startsWith("TOUR1\t") && demands.contains("\nTOUR2\t") && !demands.contains("secret"));
    }

    @Test
    public void typedLinkOpensTheBrowser() throws Exception {
        App.server();
        MainActivity a = App.start();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, f);
        Screen.type(a, "https://www.example.org/rando");
        Screen.press(a, "OK");
        Intent i, view = null;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) if (Intent.ACTION_VIEW.equals(i.getAction())) view = i;
        assertEquals("https://www.example.org/rando", String.valueOf(view == null ? null : view.getData()));
        assertFalse(new File(App.data, "www.vendor.example/demands.txt").exists());
    }

    @Test
    public void qrCodeSeenByTheCameraAddsTheCourse() throws Exception {
        App.server();
        App.tour("TOUR1");
        System.setProperty("camera.picture", code("TOUR1", BarcodeFormat.CODE_128).getAbsolutePath());
        try {
            MainActivity a = App.start();
            Screen.press(a, "QR-Code");
            assertTrue(Screen.answerPermissionDialog(a, true));
            // a product's barcode is not a QR code: the scanner waits on
            Screen.settle(2);
            assertFalse(Screen.texts(a).contains("Bonne balade"));
            System.setProperty("camera.picture", code("TOUR1", BarcodeFormat.QR_CODE).getAbsolutePath());
            assertTrue(until(a, "Bonne balade"));
            Screen.settle(2);
            // After two more settles the description is still shown once, so the scan did not
            // trigger a second addition.
            assertEquals(1, count(Screen.texts(a), "Bonne balade"));
            Screen.press(a, "OK");
            assertTrue(until(a, "Bienvenue au lac"));
            assertEquals(1, Parcours.loadall().size());
            assertEquals("TOUR1", Parcours.loadall().get(0).code);
        } finally {
            // Cleared so the property never reaches another test in the same JVM.
            System.clearProperty("camera.picture");
        }
    }

    @Test
    public void nextStartShowsTheTileWhoseTapUpdatesTheCourseAndLongPressDeletesIt() throws Exception {
        App.server();
        App.tour("TOUR1");
        MainActivity a = App.start();
        add(a, "TOUR1", "Bienvenue au lac");
        // Republishing under the same code replaces the record with a new size, different text and
        // different pictures.
        JSONObject newer = App.course("TOUR1", "tour", "tour.gpx",
                new String(App.resource("tour.gpx"), "UTF-8").replace("Bienvenue au lac", "Le lac en hiver"),
                "background.jpg", App.picture(0xFF112233), "logo.png", App.picture(0xFF445566));
        MainActivity b = nextStart();
        Screen.press(b, "TOUR1");
        // The server answers in real time, before the app's own 4 s clock gives up and opens the stored copy.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && Misc.givefile("tour.zip").length() != newer.getLong("Size"); ) Screen.settle(0);
        assertEquals(newer.getLong("Size"), Misc.givefile("tour.zip").length());
        assertTrue(until(b, "Le lac en hiver"));
        MainActivity c = nextStart();
        View t = tile(c, "TOUR1");
        // Long press at the tile's centre.
        Screen.hold(c, x(t), y(t));
        assertTrue(Screen.texts(c).contains(c.getString(R.string.txt_main1) + " TOUR1 ?"));
        // Pressing txt_gene0 leaves the course stored.
        Screen.press(c, c.getString(R.string.txt_gene0));
        assertEquals(1, Parcours.loadall().size());
        Screen.hold(c, x(t), y(t));
        Screen.press(c, "OK");
        assertTrue(Parcours.loadall().isEmpty());
        assertFalse(Misc.givefile("tour.zip").exists());
        assertTrue(Screen.texts(c).contains(c.getString(R.string.txt_avis5)));
    }

    @Test
    public void aTileOpensTheStoredCourseWhenTheServerIsSilent() throws Exception {
        App.server();
        App.tour("TOUR1");
        add(App.start(), "TOUR1", "Bienvenue au lac");
        MainActivity b = nextStart();
        // Reaches the server's private route table by reflection, to swap in a handler that blocks
        // until the latch is released.
        java.lang.reflect.Field f = standin.Server.class.getDeclaredField("ROUTES");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, standin.Server.Endpoint> routes = (java.util.Map<String, standin.Server.Endpoint>) f.get(null);
        java.util.concurrent.CountDownLatch silent = new java.util.concurrent.CountDownLatch(1);
        // put returns the previous handler, which finally restores.
        standin.Server.Endpoint code = routes.put("www.trailcodes.example/code.php", (m, q, body, dir) -> {
            try { silent.await(); } catch (InterruptedException e) { }
            return null;
        });
        try {
            Screen.press(b, "TOUR1");
            // Five settled seconds are longer than the app's 4 s wait before it opens the stored
            // copy.
            Screen.settle(5);
            assertTrue(Screen.texts(b), until(b, b.getString(R.string.menu_1).toUpperCase()));
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
        } finally {
            routes.put("www.trailcodes.example/code.php", code);
            // Releases the blocked request thread so it can end.
            silent.countDown();
        }
    }

    @Test
    public void anUnreadableListOfStoredCoursesLetsTheChooserAskForACode() throws Exception {
        App.server();
        App.tour("TOUR1");
        add(App.start(), "TOUR1", "Bienvenue au lac");
        // Deleted first, then written again with cut-off JSON.
        Misc.deletefile("#rs.prf");
        Misc.ecrirefichierexterne(Misc.givefile("#rs.prf"), "[{\"Code\":");
        MainActivity b = nextStart();
        assertTrue(Parcours.loadall().isEmpty());
        add(b, "TOUR1", "Bienvenue au lac");
        assertEquals("TOUR1", Parcours.loadall().get(0).code);
    }

    @Test
    public void chooserDropsStoredCoursesWithoutZipOrPastTheirEnd() throws Exception {
        App.server();
        App.tour("TOUR1");
        MainActivity a = App.start();
        add(a, "TOUR1", "Bienvenue au lac");
        JSONArray stored = new JSONArray(Misc.lirefichierexterne(Misc.givefile("#rs.prf")));
        // 86400000 ms is one day, so this is ten days before now, in yyyy-MM-dd.
        String ago = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 10 * 86400000L));
        String[][] more = {{"NOZIP", "nozip", "", "2026-01-01"}, {"ENDED", "ended", "V01/01/2020?31/12/2020", "2026-01-01"},
                {"D2", "d2", "D2", ago}, {"D30", "d30", "D30", ago}};
        for (String[] m : more) {
            // Every record except nozip gets its own copy of the tour zip.
            if (!m[1].equals("nozip")) Files.copy(Misc.givefile("tour.zip").toPath(), Misc.givefile(m[1] + ".zip").toPath());
            stored.put(new JSONObject(stored.getJSONObject(0).toString()).put("Code", m[0]).put("Name", m[1])
                    .put("Desclong", m[2]).put("Date", m[3]));
        }
        Misc.deletefile("#rs.prf");
        Misc.ecrirefichierexterne(Misc.givefile("#rs.prf"), stored.toString());
        MainActivity b = nextStart();
        List<String> codes = new ArrayList<>();
        for (Parcours p : Parcours.loadall()) codes.add(p.code);
        assertEquals("[TOUR1, D30]", codes.toString());
        assertFalse(Misc.givefile("ended.zip").exists() || Misc.givefile("d2.zip").exists());
        String s = Screen.texts(b);
        assertTrue(s, s.contains("TOUR1") && s.contains("D30") && !s.contains("ENDED"));
    }

    @Test
    public void loadingUnzipsTheCourseAndItsZipxThenShowsIntroAndTheThreePanelMenu() throws Exception {
        App.server();
        lake();
        MainActivity a = App.start();
        add(a, "LAC1", "Bienvenue au lac");
        for (String f : new String[]{"lac.zipx", "lac.gpx", "sentier.gpx", "bonus.txt", "background.jpg", "logo.png"})
            assertTrue(f, Misc.givefile(f).exists());
        String intro = Screen.texts(a);
        assertTrue(intro, intro.contains("Club du lac") && intro.contains("Bienvenue au lac"));
        assertTrue(until(() -> GPX.status == 24));
        for (int id : new int[]{R.id.parcours, R.id.poi, R.id.relief})
            assertTrue(a.findViewById(id) != null && a.findViewById(id).isShown());
    }

    @Test
    public void linkedPointsOpenTheirCoursesAndBackReturnsToTheParent() throws Exception {
        App.server();
        lake();
        MainActivity a = App.start();
        add(a, "LAC1", "Bienvenue au lac");
        assertTrue(until(() -> GPX.status == 24));
        String walk = a.getString(R.string.menu_1);
        Screen.press(a, walk);
        assertTrue(Screen.tapMap("Chapelle")); // #1sentier.gpx, in the course's zip
        assertTrue(until(() -> markers().contains("Cascade")));
        assertEquals("[lac, sentier]", GPX.namegpx.toString());
        a.onBackPressed();
        assertTrue(until(() -> GPX.status == 24));
        assertEquals("[lac]", GPX.namegpx.toString());
        Screen.press(a, walk);
        assertTrue(Screen.tapMap("Arrivee")); // #3CODE@FORET1/100/foret.gpx, from the course server
        assertTrue(until(() -> markers().contains("Clairiere")));
        assertEquals("[lac, foret]", GPX.namegpx.toString());
        Parcours lac = Parcours.loadall().get(0);
        assertEquals("FORET1", lac.child.get(0).code);
        a.onBackPressed();
        assertTrue(until(() -> GPX.status == 24));
        assertEquals("[lac]", GPX.namegpx.toString());
    }

    // ---------------------------------------------------------------------------------------------------------

    /** The lake course LAC1 (with a .zipx companion) linking to a trail in its zip and to the forest course FORET1. */
    static void lake() throws Exception {
        // The .zipx is written straight into the server's courses folder next to lac.zip, with no
        // catalogue record of its own.
        App.course("LAC1", "lac", "lac.gpx", App.resource("courses-lake.gpx"), "sentier.gpx", App.resource("courses-sentier.gpx"),
                "background.jpg", App.picture(0xFF336699), "logo.png", App.picture(0xFFFFCC00));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(App.data, "www.trailcodes.example/courses/lac.zipx")))) {
            z.putNextEntry(new ZipEntry("bonus.txt"));
            z.write("bonus".getBytes("UTF-8"));
            z.closeEntry();
        }
        App.course("FORET1", "foret", "foret.gpx", App.resource("courses-foret.gpx"));
    }

    /**
     * The user's next start, once the app has settled (nothing of the previous run left pending) and later than the
     * second in which it last saved its preferences (a start within that second reloads the last course at once, J3).
     */
    static MainActivity nextStart() throws InterruptedException {
        Screen.settle(5);
        Thread.sleep(1000);
        return App.start();
    }

    /** Types a code in the code dialog, confirms it and the company's alert, until the course shows this text. */
    static void add(Activity a, String code, String shown) {
        Screen.type(a, code);
        Screen.press(a, "OK");
        assertTrue(Screen.texts(a), until(a, "Bonne balade"));
        Screen.press(a, "OK");
        assertTrue(Screen.texts(a), until(a, shown));
    }

    /** Lets the app run until the condition holds (the server and the app's threads answer in real time), 20 s at most. */
    static boolean until(java.util.function.BooleanSupplier done) {
        // Settles half a second at a time and checks once more after the deadline, so a condition
        // met on the last step still counts.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Screen.settle(0.5);
        return done.getAsBoolean();
    }

    static boolean until(Activity a, String text) {
        return until(() -> Screen.texts(a).contains(text));
    }

    /** The newest visible view showing this text (a tile's label lies over its tile). */
    static View tile(Activity a, String label) {
        // Scans from the end and returns the last view in Screen.visible order whose text matches
        // exactly.
        List<View> views = Screen.visible(a);
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i) instanceof TextView && ((TextView) views.get(i)).getText().toString().equals(label)) return views.get(i);
        throw new AssertionError("no " + label + " in\n" + Screen.texts(a));
    }

    static float x(View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // Centre of the view in window coordinates, the form Screen.touch and Screen.hold take.
        return p[0] + v.getWidth() / 2f;
    }

    static float y(View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        return p[1] + v.getHeight() / 2f;
    }

    static List<String> markers() {
        List<String> l = new ArrayList<>();
        for (Marker m : Carte.gmap.getMarkers()) l.add(m.getTitle());
        return l;
    }

    static int count(String s, String part) {
        int n = 0;
        // Counts overlapping matches, because each search restarts at i + 1: aaa holds aa twice.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }

    /** A PNG of a barcode of this format holding this text. */
    static File code(String text, BarcodeFormat format) throws Exception {
        // The image below takes the matrix's own width and height rather than the 200 x 200
        // requested.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 200, 200);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        // Named by format, so the CODE_128 and QR_CODE images of one test sit side by side.
        File f = new File(App.data, format + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }
}
