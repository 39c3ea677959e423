/*
 * Runs the app end to end under AppRunner. Each test writes a course with App.course, starts
 * App.server, and opens MainActivity through open. From then on it acts only through Screen and
 * the helpers here, such as taps, GPS fixes, menus and back presses. It then asserts on
 * GPX.status, the map's markers and lines, the visible texts and the saved preference file. bar,
 * icon and shownIcon find icons by bottom-bar slot or by drawable, markers lists the visible
 * marker titles, and prefs reads the saved options.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.Common;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The course screens, the map and the location (issue 10), run from MainActivity as a user does. */
@RunWith(AppRunner.class)
public class ScreensTest {

    // ---- the courses written for these tests ----

    static void sources() throws Exception {
        // Writes the SOURCES course: its code, name and GPX file, followed by name and content
        // pairs for each file it carries.
        App.course("SOURCES", "sources", "sources.gpx", App.resource("screens-sources.gpx"),
                "source.png", App.picture(0xFF2288CC), "source.mp3", App.picture(0xFF000000),
                "moulin.pdf", App.resource("screens-moulin.pdf"), "cascade.mp4", App.picture(0xFF000001),
                "background.jpg", App.picture(0xFF336699), "logo.png", App.picture(0xFFFFCC00));
        // This picture sits under App.data, outside the course files. Its colour is the one the
        // Panorama page check reads at pixel (1, 1).
        new File(App.data, "media.example").mkdirs();
        Files.write(new File(App.data, "media.example/panorama.jpg").toPath(), App.picture(0xFF55AA55));
    }

    /** Two lines and offline OpenStreetMap tiles at zoom 16 around its centre. */
    static void lacs() throws Exception {
        // The single tile is named tiles16#x#y.png from the zoom-16 tile numbers of the course's
        // centre.
        int[] t = tile(45.101, 5.1025, 16);
        App.course("LACS", "lacs", "lacs.gpx", App.resource("screens-lacs.gpx"),
                "tiles/tiles16#" + t[0] + "#" + t[1] + ".png", App.picture(0xFF123456));
    }

    /**
     * Web Mercator tile numbers: x from longitude and y from the Mercator latitude, each floored,
     * with 2^z tiles per side. For example, lat 0, lng 0, z 1 gives (1, 1).
     */
    static int[] tile(double lat, double lng, int z) {
        double s = Math.sin(Math.toRadians(lat));
        return new int[] {(int) Math.floor((lng + 180) / 360 * (1 << z)),
                (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << z))};
    }

    /** Starts the app, answers the location dialog, types the course code and goes to its main menu. */
    static MainActivity open(String code) {
        // setup runs create, start and resume. The location request the app makes is then answered
        // as the system dialog would answer it.
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.answerPermissionDialog(a, true);
        Screen.settle(1);
        // Types the code into the newest field and presses OK, then OK on the screen that follows.
        // The settles give the app clock time for the work each step starts.
        Screen.type(a, code);
        Screen.press(a, "OK");
        Screen.settle(2);
        Screen.press(a, "OK");
        Screen.settle(6);
        return a;
    }

    /** A finger on the middle of this view. */
    static void tap(Activity a, View v) {
        // Unlike Screen.press, this hits any view by its screen position through the activity
        // window. A view inside a dialog window is not reached this way.
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        Screen.touch(a, x, y, x, y);
        Screen.settle(1);
    }

    /** The icon shown in this slot (0 to 3) of the bottom bar, or null. */
    static ImageView bar(int slot) {
        // Slots are quarters of the screen width, and an icon counts for slot s only when its left
        // edge is exactly s * Misc.width / 4. For example, slot 3 on a 1080 px wide screen has
        // left edge 810.
        ViewGroup g = Common.bottombarfl;
        for (int i = 0; g != null && i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ImageView && v.getLeft() == slot * Misc.width / 4 && v.isShown()) return (ImageView) v;
        }
        return null;
    }

    static int icon(ImageView v) {
        // The drawable resource id recorded by the shadow when the drawable was created, and 0
        // when there is no view.
        return v == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static List<String> markers() {
        List<String> l = new ArrayList<>();
        // Only visible markers with a title are listed, so points hidden by a filter are absent.
        for (Marker m : Carte.gmap.getMarkers()) if (m.isVisible() && m.getTitle() != null) l.add(m.getTitle());
        return l;
    }

    static JSONObject prefs() throws Exception {
        // Reads the app's saved preference file as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(Misc.givefile("@pref.prf").toPath()), "UTF-8"));
    }

    // ---- one test per job ----

    @Test
    public void walkMapShowsThePointsTheLinesAndTheBar() throws Exception {
        App.server();
        lacs();
        MainActivity a = open("LACS");
        // Tapping the parcours view enters the walk state, whose map must show the five points,
        // both lines, the scale, the compass and the bottom bar.
        tap(a, a.findViewById(R.id.parcours));
        assertEquals(GPX.STATE_WALK, GPX.status);
        List<String> m = markers();
        for (String s : new String[] {"Source chaude", "Refuge", "Lac bleu", "Cabane", "Lac vert"}) assertTrue(m.toString(), m.contains(s));
        List<Polyline> lines = Carte.gmap.getPolylines();
        // The first line is drawn three times as wide as the second.
        assertEquals(2, lines.size());
        assertEquals(0xFF0000FF, lines.get(0).getColor());
        assertEquals(Misc.givesize(2) * 3, lines.get(0).getWidth(), 0.01);
        assertEquals(0xFFFF8800, lines.get(1).getColor());
        assertEquals(Misc.givesize(2), lines.get(1).getWidth(), 0.01);
        assertTrue(a.findViewById(R.id.scale).isShown() && Carte.scalebar.isShown());
        assertTrue(a.findViewById(R.id.fl_compass).isShown());
        assertTrue(Screen.texts(a).contains("Data carto. OpenStreetMap"));
        assertEquals(R.drawable.ic_back, icon(bar(0)));
        assertEquals(R.drawable.ic_mentions, icon(bar(1)));
        // The opened course is saved first in the GPXNames list.
        assertEquals("lacs", prefs().getJSONArray("GPXNames").getString(0));
    }

    @Test
    public void walkingCountsTheDistanceOpensNearPointsAndWarnsOffTrack() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        tap(a, a.findViewById(R.id.parcours));
        List<String> sounds = new ArrayList<>();
        // Each new MediaPlayer adds an entry, so the list's size counts the sounds started. Each
        // sound lasts 1000 ms.
        ShadowMediaPlayer.setCreateListener((p, s) -> sounds.add(""));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Fixes near points open their pages: this one shows Parking and the next one the spring's
        // text. The two fixes after that lead back to the map.
        Screen.walk(45.0, 5.0);
        assertEquals(GPX.STATE_POIWALK, GPX.status);
        assertTrue(Screen.texts(a).contains("Parking"));
        Screen.walk(45.001, 5.002);
        assertEquals(GPX.STATE_POIWALK, GPX.status);
        assertTrue(Screen.texts(a).contains("The spring of the brook"));
        Screen.walk(45.002, 5.004);
        Screen.walk(45.0025, 5.005);
        assertEquals(GPX.STATE_WALK, GPX.status);
        int before = sounds.size();
        // This fix must start exactly one more sound while the state stays on the map.
        Screen.walk(45.0015, 5.006);
        assertEquals(GPX.STATE_WALK, GPX.status);
        assertEquals(before + 1, sounds.size());
        int walked = Integer.parseInt(GPX.game.givevarvalue("game.distance"));
        // The distance walked over these fixes must fall within a range rather than equal one
        // value.
        assertTrue("" + walked, walked > 550 && walked < 800);
        // followed: a fix out of view recentres the map, as far as its bounds around the course let it
        double lat = Carte.gmap.getCameraPosition().target.latitude;
        Screen.walk(45.03, 5.004);
        assertTrue(Carte.gmap.getCameraPosition().target.latitude > lat + 0.002);
    }

    @Test
    public void pointPagesShowTheirMediaAndLeavingStopsThem() throws Exception {
        App.server();
        sources();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // Each sound lasts 60 s, so it is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity a = open("SOURCES");
        tap(a, a.findViewById(R.id.poi));
        assertEquals(GPX.STATE_LISTPOIWALK, GPX.status);
        assertTrue(Screen.texts(a).contains("The spring of the brook\n"));
        Screen.press(a, "Source");
        Screen.settle(1);
        assertEquals(GPX.STATE_POIWALKFROMLIST, GPX.status);
        String s = Screen.texts(a);
        assertTrue(s, s.contains("Source") && s.contains("The spring of the brook"));
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.vue)).getDrawable()).getBitmap());
        MediaPlayer sound = players.get(players.size() - 1);
        // The newest player must be playing the course's source.mp3 by its file URI.
        assertEquals(DataSource.toDataSource(a, android.net.Uri.fromFile(Misc.givefile("source.mp3"))), shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS); // the device's speech engine is ready
        assertEquals("The spring of the brook", tts.getLastSpokenText());
        a.onBackPressed();
        Screen.settle(1);
        assertEquals(GPX.STATE_LISTPOIWALK, GPX.status);
        // Back returns to the list, and no sound is playing any more.
        assertFalse(Misc.sonplaying());

        Screen.press(a, "Cascade");
        Screen.settle(1);
        VideoView vv = a.findViewById(R.id.videoview);
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("cascade.mp4"));
        // The video is in the START state on its page, STOP after back, and Waypoint.mc is null
        // afterwards.
        assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
        a.onBackPressed();
        assertEquals(ShadowVideoView.STOP, shadowOf(vv).getCurrentVideoState());
        assertNull(Waypoint.mc);

        Screen.press(a, "Office");
        Screen.settle(1);
        WebView wv = a.findViewById(R.id.webview);
        // The Office page loads its web address, and leaving the page loads about:blank.
        assertEquals("https://media.example/office.html", shadowOf(wv).getLastLoadedUrl());
        a.onBackPressed();
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());

        Screen.press(a, "Moulin");
        Screen.settle(1);
        boolean page = false;
        for (View v : Screen.visible(a))
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                page |= b.getWidth() == Misc.width && b.getHeight() == Misc.width / 2; // the 200 x 100 pt page at screen width
            }
        assertTrue(page);
        a.onBackPressed();
        Screen.settle(1);

        Screen.press(a, "Panorama");
        // Four seconds for the Panorama picture, kept under App.data rather than in the course, to
        // appear.
        Screen.settle(4);
        assertTrue(Screen.texts(a).contains("Le lac vu d'en haut"));
        assertEquals(0xFF55AA55, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.vue)).getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void menuCourseShowsItsPointsAsTilesThatOpenThem() throws Exception {
        App.server();
        // This course opens straight into its point list (LISTPOIWALK) rather than the main menu.
        App.course("VILLAGE", "village", "village.gpx", App.resource("screens-village.gpx"), "logo.png", App.picture(0xFFFFCC00));
        MainActivity a = open("VILLAGE");
        assertEquals(GPX.STATE_LISTPOIWALK, GPX.status);
        String s = Screen.texts(a);
        assertTrue(s, s.contains("Eglise") && s.contains("Fontaine") && s.contains("Halle"));
        Screen.press(a, "Halle");
        Screen.settle(1);
        assertEquals(GPX.STATE_POIWALKFROMLIST, GPX.status);
        assertTrue(Screen.texts(a).contains("La halle aux grains"));
        a.onBackPressed();
        Screen.settle(1);
        assertEquals(GPX.STATE_LISTPOIWALK, GPX.status);
    }

    @Test
    public void reliefIsTallerForStagesZoomsAndOpensATappedLabel() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        tap(a, a.findViewById(R.id.relief));
        assertEquals(GPX.STATE_RELIEF, GPX.status);
        ImageView iv = a.findViewById(R.id.relief);
        // Expected profile height: a base of the screen height minus a fifteenth and 20 size
        // units, times 3 * 3 / 4. For example, with height 1920 and givesize(20) = 40, base = 1920
        // - 128 - 40 = 1752 and h = 1752 * 9 / 4 = 3942.
        int base = Misc.height - Misc.height / 15 - Misc.givesize(20), h = base * 3 * 3 / 4;
        assertEquals(h, iv.getLayoutParams().height);
        // the label of Col, the first stage, at the right of the profile
        double col = GPX.gpx.trk[0].seg[0].wpt[2].distance, all = GPX.gpx.trk[0].seg[0].wpt[6].distance;
        int[] p = new int[2];
        iv.getLocationOnScreen(p);
        // The label's y is Col's distance as a share of the whole track, scaled inside 30-unit
        // margins at top and bottom. Its x is 35 units in from the profile's right edge.
        float y = (float) (Misc.givesize(30) + col * (h - 2 * Misc.givesize(30)) / all);
        Screen.touch(a, p[0] + iv.getWidth() - Misc.givesize(35), p[1] + y, p[0] + iv.getWidth() - Misc.givesize(35), p[1] + y);
        Screen.settle(1);
        assertEquals(GPX.STATE_POIWALKFROMRELIEF, GPX.status);
        assertTrue(Screen.texts(a).contains("Fin de la montee"));
        a.onBackPressed();
        Screen.settle(1);
        assertEquals(GPX.STATE_RELIEF, GPX.status);
        // Spreading two fingers by 1.6 must raise the profile's scale above 1.2 and its height
        // above 1.2 times h.
        Screen.pinch(a, Misc.width / 2f, Misc.height / 2f, 1.6f);
        assertTrue(Common.profil.getcurrentscale() > 1.2f);
        assertTrue(((ImageView) a.findViewById(R.id.relief)).getLayoutParams().height > h * 1.2f);
    }

    @Test
    public void creditsOpenFromTheMenuBar() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        // In the main menu, slot 3 of the bar holds the link icon, which opens the credits.
        assertEquals(R.drawable.ic_link, icon(bar(3)));
        tap(a, bar(3));
        assertEquals(GPX.STATE_CREDITS, GPX.status);
        assertTrue(Screen.texts(a).contains("Textes et photos : Club des sources"));
        a.onBackPressed();
        Screen.settle(1);
        assertEquals(GPX.STATE_MENUNEW, GPX.status);
    }

    @Test
    public void leavingTheCourseEndsItAndShowsTheChooser() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        Thread.sleep(1100); // a later second than the menu's save of the preferences, else the course reloads (J3)
        a.onBackPressed();
        Screen.settle(1);
        // Back from the menu asks for confirmation with txt_main7. OK ends the course and shows
        // the chooser listing SOURCES but not the menu's first entry.
        assertTrue(Screen.texts(a).contains(a.getString(R.string.txt_main7)));
        Screen.press(a, "OK");
        Screen.settle(2);
        assertEquals(GPX.STATE_ENDING, GPX.status);
        String s = Screen.texts(a);
        assertTrue(s, s.contains("SOURCES") && !s.contains(a.getString(R.string.menu_1).toUpperCase()));
    }

    @Test
    public void infoGivesAltitudeDistancesAndClimbAtTheFix() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        tap(a, a.findViewById(R.id.parcours));
        // One fix on the course. The info page opened from slot 1 then reports altitude, climb and
        // distances at that fix.
        Screen.walk(45.003, 5.006);
        assertEquals(GPX.STATE_WALK, GPX.status);
        tap(a, bar(1));
        String s = Screen.texts(a);
        assertTrue(s, s.contains("Altitude : 470 m (400/490)"));
        assertTrue(s, s.contains("positive : 70 / 90m"));
        assertTrue(s, s.contains(a.getString(R.string.poi_dist)) && s.contains(a.getString(R.string.poi_arr)));
    }

    /** The shown icon with this drawable, if any. */
    static ImageView shownIcon(Activity a, int res) {
        List<View> v = Screen.visible(a);
        // Scans newest first, so an icon in a dialog wins over one in the activity.
        for (int i = v.size() - 1; i >= 0; i--) if (v.get(i) instanceof ImageView && icon((ImageView) v.get(i)) == res) return (ImageView) v.get(i);
        return null;
    }

    @Test
    public void settingsAndLanguageAreSavedAndReadAtTheNextStart() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        assertEquals(R.drawable.ic_settings, icon(bar(0)));
        tap(a, bar(0));
        // Turns sound and automatic point opening off by their labels, then picks French through
        // the language chooser. The saved options below must show Sonok and Poiauto false,
        // Followgps true and Language fr.
        Screen.press(a, a.getString(R.string.settings_sound));
        Screen.press(a, a.getString(R.string.settings_display));
        Screen.press(a, "English");
        tap(a, a.findViewById(R.id.lng_fr));
        tap(a, shownIcon(a, R.drawable.ic_valid));
        tap(a, shownIcon(a, R.drawable.ic_valid));
        JSONObject o = prefs().getJSONObject("Options");
        assertFalse(o.getBoolean("Sonok"));
        assertFalse(o.getBoolean("Poiauto"));
        assertTrue(o.getBoolean("Followgps"));
        assertEquals("fr", o.getString("Language"));
        tap(a, a.findViewById(R.id.poi));
        Screen.press(a, "Source");
        Screen.settle(1);
        assertTrue(Screen.texts(a).contains("La source du ruisseau"));
        // A second MainActivity must read the saved options back into Common.options and
        // Misc.language.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle(1);
        assertFalse(Common.options.sonok);
        assertFalse(Common.options.poiauto);
        assertEquals("fr", Misc.language);
    }

    @Test
    public void languageOfACourseWithoutFrenchIsChosenAmongItsOwn() throws Exception {
        App.server();
        // The course's language list becomes English and German, so no French button exists and
        // German can be chosen.
        App.course("SOURCES", "sources", "sources.gpx", new String(App.resource("screens-sources.gpx"), "UTF-8")
                .replace("[\"fr\",\"en\"]", "[\"en\",\"de\"]"), "background.jpg", App.picture(0xFF336699));
        MainActivity a = open("SOURCES");
        tap(a, bar(0));
        Screen.press(a, "English");
        assertNull(a.findViewById(R.id.lng_fr));
        tap(a, a.findViewById(R.id.lng_de));
        tap(a, shownIcon(a, R.drawable.ic_valid));
        assertEquals("de", Misc.language);
    }

    @Test
    public void filtersHideThePointsOfOtherValuesOnMapAndList() throws Exception {
        App.server();
        sources();
        MainActivity a = open("SOURCES");
        tap(a, a.findViewById(R.id.parcours));
        assertEquals(R.drawable.ic_sort, icon(bar(3)));
        tap(a, bar(3));
        assertTrue(Screen.texts(a).contains("Theme"));
        // The filter page offers a Theme drop-down, and choosing Histoire keeps only that theme's
        // points on the map and in the list.
        assertTrue(Screen.choose(a, "Histoire"));
        Screen.settle(1);
        tap(a, shownIcon(a, R.drawable.ic_valid));
        assertEquals(GPX.STATE_WALK, GPX.status);
        List<String> m = markers();
        assertTrue(m.toString(), m.contains("Moulin") && m.contains("Office") && !m.contains("Source") && !m.contains("Cascade"));
        a.onBackPressed();
        Screen.settle(1);
        tap(a, a.findViewById(R.id.poi));
        String s = Screen.texts(a);
        assertTrue(s, s.contains("Moulin") && !s.contains("Cascade"));
    }

    @Test
    public void offlineTilesMarkerLineAndMapTapsAndCompass() throws Exception {
        App.server();
        lacs();
        android.hardware.SensorManager sm = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The rotation vector sensor is added before the app is opened.
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ROTATION_VECTOR));
        MainActivity a = open("LACS");
        tap(a, a.findViewById(R.id.parcours));
        // the tile under the camera comes from the course's tiles/ folder
        LatLng c = Carte.gmap.getCameraPosition().target;
        int z = (int) Carte.gmap.getCameraPosition().zoom;
        // The camera starts at zoom 16, the zoom of the course's only tile.
        assertEquals(16, z);
        int[] t = tile(c.latitude, c.longitude, z);
        Screen.settle(1);
        // The cached tile under the camera must equal the course's tile bytes. They are compared
        // as ISO-8859-1 strings, where each byte maps to exactly one char.
        assertEquals(new String(App.picture(0xFF123456), "ISO-8859-1"), new String(Carte.tileOverlay.getCachedTile(t[0], t[1], z).data, "ISO-8859-1"));
        // a tile that the course lacks comes from the map's tile server
        Carte.gmap.gesture(CameraUpdateFactory.zoomTo(17));
        int[] t2 = tile(c.latitude, c.longitude, 17);
        // Polls up to 20 times, 0.2 s apart, until the server's zoom-17 tile is in the cache.
        for (int i = 0; i < 20 && Carte.tileOverlay.getCachedTile(t2[0], t2[1], 17) == null; i++) Screen.settle(0.2);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Carte.tileOverlay.getCachedTile(t2[0], t2[1], 17).data));
        // The tile's centre pixel, alpha masked off, must match the colour standin.Tiles gives for
        // that tile.
        assertEquals(standin.Tiles.color(17, t2[0], t2[1]), img.getRGB(128, 128) & 0xFFFFFF);
        // a marker opens its point, a line is chosen alone, the map shows all lines again
        Screen.tapMap("Refuge");
        assertEquals(GPX.STATE_POIWALK, GPX.status);
        a.onBackPressed();
        Screen.settle(1);
        // A tap near a line keeps only the line of colour 0xFFFF8800. A tap far off, at 45.2 5.2,
        // brings both lines back.
        Screen.tapMap("45.1010 5.1040");
        assertEquals(1, Carte.gmap.getPolylines().size());
        assertEquals(0xFFFF8800, Carte.gmap.getPolylines().get(0).getColor());
        Screen.tapMap("45.2 5.2");
        assertEquals(2, Carte.gmap.getPolylines().size());
        // compass mode: the map tilts and turns with the phone
        tap(a, a.findViewById(R.id.fl_compass));
        assertTrue(Carte.compasson);
        assertEquals(50f, Carte.gmap.getCameraPosition().tilt, 0.01);
        assertEquals(R.drawable.ic_compass, icon((ImageView) ((ViewGroup) a.findViewById(R.id.fl_compass)).getChildAt(0)));
        // A quaternion for -90 degrees about the vertical axis (half angle -45 degrees), which the
        // map must show as bearing 90 degrees, as Screen.heading(90) would send.
        float half = (float) Math.sin(Math.toRadians(-45));
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, half, (float) Math.cos(Math.toRadians(-45))}).build());
        Screen.settle(1);
        assertEquals(90f, Carte.gmap.getCameraPosition().bearing, 1f);
        // the line chosen on the map is the one the relief shows and whose labels it opens
        Screen.tapMap("45.1015 5.1045");
        a.onBackPressed();
        Screen.settle(1);
        tap(a, a.findViewById(R.id.relief));
        assertEquals(GPX.STATE_RELIEF, GPX.status);
        ImageView iv = a.findViewById(R.id.relief);
        int[] p = new int[2];
        iv.getLocationOnScreen(p);
        float y = Misc.givesize(30) + 1;
        Screen.touch(a, p[0] + iv.getWidth() - Misc.givesize(35), p[1] + y, p[0] + iv.getWidth() - Misc.givesize(35), p[1] + y);
        Screen.settle(1);
        assertEquals(GPX.STATE_POIWALKFROMRELIEF, GPX.status);
        assertTrue(Screen.texts(a).contains("Cabane"));
    }
}
