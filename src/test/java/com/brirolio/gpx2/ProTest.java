/*
 * Robolectric tests that drive MainActivity through the club sign-in and then the pro editor: its
 * menu, opening GPX files, saving with elevations, map types, points with photos, and the push and
 * pull with a cloud kept as plain files under App.data in cloud-service.example. Each test calls
 * signin first, which starts the server, writes the account file and signs in, and most then call
 * load to put the two-POI walk on the map. The app's state is read back through static fields such
 * as GPX.gpx, GPX.status, Carte.gmap, Carte.flmenu and User, and through the files and prefs it
 * writes. Because requests and file copies run on threads in real time, every wait goes through
 * until.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Cloud;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.User;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Pro editor (RSPro) and its cloud: sign-in, menu, load, save with elevations, map types, points, push and pull. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * Writes accounts.json with a single account, replacing any earlier one; as signin shows,
     * "code" holds the password and "prop" the club code typed in the Code field, so
     * account("S3cret", "CLUB") accepts Code CLUB with Password S3cret.
     */
    static void account(String code, String prop) throws Exception {
        File f = new File(App.data, "cloud-service.example/accounts.json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("[{\"code\":\"" + code + "\",\"prop\":\"" + prop + "\",\"com\":\"Club du lac\"}]").getBytes("UTF-8"));
    }

    /** A fresh stand-in with the account CLUB / S3cret, and the user signed in as its pro. */
    static MainActivity signin() throws Exception {
        // The server is started before the account file is written and before any sign-in is
        // attempted.
        App.server();
        account("S3cret", "CLUB");
        return signin("CLUB", "S3cret");
    }

    static MainActivity signin(String code, String pass) {
        MainActivity a = App.start();
        // The JSON maps each field's label to the text typed into it, so one call fills code,
        // password and login before OK is pressed.
        Screen.type(a, "{\"Code\":\"" + code + "\",\"Password\":\"" + pass + "\",\"Login\":\"ann@club.example\"}");
        Screen.press(a, "OK");
        // Since && binds tighter than ||, the wait ends on the refusal message or on a shown
        // editor menu with at least one stored Parcours, so refused sign-ins return too.
        until(() -> Screen.texts(a).contains("Accès non autorisé") || Carte.flmenu.isShown() && !Parcours.loadall().isEmpty());
        return a;
    }

    /** Lets the app work until cond holds: its requests and file copies run on threads, in real time. */
    static void until(java.util.function.BooleanSupplier cond) {
        // Gives up after 100 rounds without failing, so callers assert the outcome themselves; the
        // extra settle lets the work started by the last change finish.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Screen.settle(0);
        Screen.settle(0);
    }

    /** The map shows a marker with this title. */
    static boolean marker(String title) {
        // Calling equals on title rather than on the marker's title keeps markers with no title
        // from throwing.
        for (Marker m : Carte.gmap.getMarkers()) if (title.equals(m.getTitle())) return true;
        return false;
    }

    /** The walk's GPX as a file elsewhere on the phone, opened through the system picker. */
    static File load(MainActivity a) throws Exception {
        // The copy sits in App.data, outside allmytracks, so picking it makes the app import it;
        // "Col" is one of the walk's points and shows that the import is done.
        File walk = new File(App.data, "pro-walk.gpx");
        Files.write(walk.toPath(), App.resource("pro-walk.gpx"));
        assertTrue(Screen.menu("Ouvrir un GPX"));
        assertTrue(Screen.pick(a, walk));
        until(() -> marker("Col"));
        return walk;
    }

    static String text(String name) throws Exception {
        // Misc.givefile maps the app-relative name, such as allmytracks/x.gpx, to the file on
        // disk, which is read as UTF-8.
        return new String(Files.readAllBytes(Misc.givefile(name).toPath()), "UTF-8");
    }

    static JSONObject edit() throws Exception {
        // The "Edit" object in @pref.prf holds the editor's settings checked here, such as GPXname
        // and Carto.
        return Misc.lirejson("@pref.prf").getJSONObject("Edit");
    }

    @Test
    public void proSignInOpensTheEditor() throws Exception {
        MainActivity a = signin();
        assertTrue(User.ispro());
        assertEquals("CLUB", User.prop);
        // The pro account is kept as a Parcours named __rspro__ whose code is the password, which
        // is what lets the next start reopen the editor.
        Parcours p = Parcours.loadall().get(0);
        assertEquals("__rspro__", p.name);
        assertEquals("S3cret", p.code);
        assertEquals(GPX.STATE_EDIT, GPX.status);
        assertEquals("allmytracks/new.gpx", GPX.gpx.filename);
        assertTrue(Carte.flmenu.isShown());
        assertFalse(Screen.texts(a).contains(a.getString(R.string.txt_avis5)));
        assertFalse(Screen.texts(a).contains("Authenticating..."));
        // the next start offers the club's tile, which reopens the editor without a new sign-in
        User.init(null);
        MainActivity b = App.start();
        assertTrue(Screen.texts(b), Screen.press(b, "CLUB"));
        until(() -> Carte.flmenu.isShown());
        assertTrue(User.ispro());
        assertEquals(GPX.STATE_EDIT, GPX.status);
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        App.server();
        account("S3cret", "CLUB");
        MainActivity a = signin("CLUB", "Wrong");
        assertTrue(Screen.texts(a).contains("Accès non autorisé"));
        assertFalse(User.ispro());
        assertTrue(Parcours.loadall().isEmpty());
        // the account's password typed with another club's code is refused too
        Screen.type(a, "{\"Code\":\"LAKE\",\"Password\":\"S3cret\",\"Login\":\"ann@club.example\"}");
        Screen.press(a, "OK");
        // With limit -1, split keeps trailing empty parts, so n occurrences give n + 1 parts:
        // three parts mean the second refusal has been shown.
        until(() -> Screen.texts(a).split("Accès non autorisé", -1).length == 3);
        assertEquals(2, Screen.texts(a).split("Accès non autorisé", -1).length - 1);
        assertFalse(User.ispro());
        assertTrue(Parcours.loadall().isEmpty());
        // The menu may never have been built when no sign-in succeeded, hence the null check.
        assertTrue(Carte.flmenu == null || !Carte.flmenu.isShown());
    }

    @Test
    public void editorMenuNewProfileInfoAndSettings() throws Exception {
        MainActivity a = signin();
        load(a);
        assertTrue(Screen.menu("Profil"));
        assertEquals(GPX.STATE_RELIEF, GPX.status);
        // Back from the profile returns the app from STATE_RELIEF to STATE_EDIT.
        a.onBackPressed();
        Screen.settle(1);
        assertEquals(GPX.STATE_EDIT, GPX.status);
        // The target is "lat lon zoom"; Infos then reports it as "Z:15 / N:45.102 / E:5.203".
        assertTrue(Screen.panMap("45.102 5.203 15"));
        assertTrue(Screen.menu("Infos"));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Z:15 / N:45.102 / E:5.203"));
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(Screen.menu("Réglages"));
        assertTrue(Screen.texts(a).contains(a.getString(R.string.settings_show)));
        ShadowDialog.getLatestDialog().cancel();
        // Once confirmed, a new GPX resets the name to allmytracks/new.gpx, clears the points and
        // writes the name to the prefs.
        assertTrue(Screen.menu("Nouveau GPX"));
        Screen.press(a, "OK");
        Screen.settle(1);
        assertEquals("allmytracks/new.gpx", GPX.gpx.filename);
        assertNull(GPX.gpx.poi);
        assertEquals("allmytracks/new.gpx", edit().getString("GPXname"));
    }

    @Test
    public void loadFromTheSystemPickerThenFromTheList() throws Exception {
        MainActivity a = signin();
        assertTrue(Screen.menu("Ouvrir un GPX"));
        // no GPX of the editor's yet: the system picker opens at once
        Intent chooser = shadowOf(a).peekNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        File walk = new File(App.data, "pro-walk.gpx");
        Files.write(walk.toPath(), App.resource("pro-walk.gpx"));
        assertTrue(Screen.pick(a, walk));
        until(() -> marker("Col"));
        // The picked file is copied byte for byte into allmytracks and becomes the current GPX.
        assertEquals(new String(App.resource("pro-walk.gpx"), "UTF-8"), text("allmytracks/pro-walk.gpx"));
        assertEquals("allmytracks/pro-walk.gpx", GPX.gpx.filename);
        assertEquals(2, GPX.gpx.poi.length);
        assertEquals("allmytracks/pro-walk.gpx", edit().getString("GPXname"));

        // Once the editor has a GPX of its own, opening shows a list of its files plus "Autres..."
        // instead of the picker.
        Screen.menu("Nouveau GPX");
        Screen.press(a, "OK");
        assertTrue(Screen.menu("Ouvrir un GPX"));
        assertTrue(Screen.texts(a).contains("Autres..."));
        assertTrue(Screen.item(a, "pro-walk.gpx"));
        until(() -> marker("Col"));
        assertEquals("allmytracks/pro-walk.gpx", GPX.gpx.filename);
        assertEquals("Source", GPX.gpx.poi[0].name);
    }

    @Test
    public void aPointNamedAfterItsLinkWithoutTextIsDrawnWithTheOthers() throws Exception {
        MainActivity a = signin();
        File liens = new File(App.data, "liens.gpx");
        // The first point's name is the same URL as its link and it has no link text; it must
        // still get a marker beside "Col".
        Files.write(liens.toPath(), ("<gpx version=\"1.1\"><wpt lat=\"45.1\" lon=\"5.2\"><name>https://club.example/boucle</name>"
                + "<link>https://club.example/boucle</link></wpt><wpt lat=\"45.104\" lon=\"5.205\"><name>Col</name></wpt></gpx>").getBytes("UTF-8"));
        assertTrue(Screen.menu("Ouvrir un GPX"));
        assertTrue(Screen.pick(a, liens));
        until(() -> marker("Col"));
        assertTrue(marker("https://club.example/boucle") && marker("Col"));
    }

    @Test
    public void pickedFileReplacesOnlyWhenConfirmedAndMustBeAGpx() throws Exception {
        MainActivity a = signin();
        File walk = load(a);
        // The outside file now holds the tour but keeps the walk's name, so importing it collides
        // with allmytracks/pro-walk.gpx.
        Files.write(walk.toPath(), App.resource("tour.gpx"));
        Screen.menu("Ouvrir un GPX");
        Screen.item(a, "Autres...");
        Screen.pick(a, walk);
        until(() -> Screen.texts(a).contains("Le fichier existe"));
        assertTrue(Screen.texts(a).contains("Le fichier existe déjà. Voulez-vous le remplacer ?"));
        // Cancelling leaves the existing copy untouched; OK below replaces it, and the tour's
        // first point "Depart" then shows.
        Screen.press(a, "Annuler");
        assertEquals(new String(App.resource("pro-walk.gpx"), "UTF-8"), text("allmytracks/pro-walk.gpx"));
        Screen.menu("Ouvrir un GPX");
        Screen.item(a, "Autres...");
        Screen.pick(a, walk);
        until(() -> Screen.texts(a).contains("Le fichier existe"));
        Screen.press(a, "OK");
        until(() -> marker("Depart"));
        assertEquals(new String(App.resource("tour.gpx"), "UTF-8"), text("allmytracks/pro-walk.gpx"));
        assertEquals("Depart", GPX.gpx.poi[0].name);

        // A file that is not a GPX is not copied, and the editor falls back to a new GPX.
        File notes = new File(App.data, "notes.txt");
        Files.write(notes.toPath(), "x".getBytes());
        Screen.menu("Ouvrir un GPX");
        Screen.item(a, "Autres...");
        Screen.pick(a, notes);
        until(() -> GPX.gpx.filename.endsWith("new.gpx"));
        assertFalse(Misc.givefile("allmytracks/notes.txt").exists());
        assertEquals("allmytracks/new.gpx", GPX.gpx.filename);
    }

    @Test
    public void saveAddsTheServiceElevations() throws Exception {
        MainActivity a = signin();
        load(a);
        assertTrue(Screen.menu("Enregistrer"));
        assertTrue(Screen.texts(a).contains("pro-walk.gpx"));
        Screen.press(a, "OK");
        until(() -> "File saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
        String saved = text("allmytracks/pro-walk.gpx");
        // Splitting on "<ele>" gives one part more than there are elevations: 7 elevations come
        // from the walk's 2 POIs and its 5 track points, each between 500 and 1500.
        String[] ele = saved.split("<ele>");
        assertEquals(2 + 5, ele.length - 1);
        for (int i = 1; i < ele.length; i++) {
            double e = Double.parseDouble(ele[i].substring(0, ele[i].indexOf('<')));
            assertTrue(saved, e >= 500 && e <= 1500);
        }
        // the first point is both a POI and the track's start: one place, one elevation
        assertEquals(ele[1].substring(0, 6), ele[3].substring(0, 6));
        assertTrue(saved.contains("<name>Col</name>"));
    }

    @Test
    public void secondSaveGivesEveryTrackSegmentItsElevations() throws Exception {
        MainActivity a = signin();
        // the walk behind a lone GPS fix in a segment of its own, as recorders write it
        File walk = new File(App.data, "pro-walk.gpx");
        // The lone point has no elevation and sits in its own segment before the walk's segment.
        Files.write(walk.toPath(), new String(App.resource("pro-walk.gpx"), "UTF-8")
                .replace("<trkseg>", "<trkseg><trkpt lat=\"45.0990\" lon=\"5.1990\"></trkpt></trkseg><trkseg>").getBytes("UTF-8"));
        Screen.menu("Ouvrir un GPX");
        Screen.pick(a, walk);
        until(() -> marker("Col"));
        // The first pass saves the file as loaded; the second adds the point Cabane and saves
        // again, so the later save must add elevations to both segments and to the new point.
        for (int save = 0; save < 2; save++) {
            if (save == 1) {
                Screen.holdMap("45.102 5.201");
                Screen.fill(a, "Titre=Cabane");
                buttons(a).get(0).performClick();
            }
            // Clearing the toasts keeps the first save's "File saved." from ending the second wait
            // at once.
            ShadowToast.reset();
            Screen.menu("Enregistrer");
            Screen.press(a, "OK");
            until(() -> "File saved.".equals(ShadowToast.getTextOfLatestToast()));
        }
        String[] ele = text("allmytracks/pro-walk.gpx").split("<ele>");
        assertEquals(3 + 5, ele.length - 1);
        // After both saves 8 elevations are expected, each within 500 of 1000.
        for (int i = 1; i < ele.length; i++)
            assertEquals(1000, Double.parseDouble(ele[i].substring(0, ele[i].indexOf('<'))), 500);
    }

    @Test
    public void mapTypeIsAppliedAndKept() throws Exception {
        MainActivity a = signin();
        assertTrue(Screen.menu("Fond de carte"));
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radionormal)).isChecked());
        // OpenTopoMap is stored as mode 5 both in Carte.mode_carte and in the prefs' Carto, and
        // needs a tile overlay; reopening the dialog shows its radio checked.
        Screen.press(a, "OpenTopoMap");
        Screen.press(a, "OK");
        Screen.settle(1);
        assertEquals(5, Carte.mode_carte);
        assertEquals(5, edit().getInt("Carto"));
        assertNotNull(Carte.tileOverlay);
        Screen.menu("Fond de carte");
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radiotopo)).isChecked());
    }

    /** The editor's bottom buttons: validate, close, delete. */
    static List<ImageView> buttons(Activity a) {
        List<ImageView> l = new ArrayList<>();
        for (android.view.View v : Screen.visible(a))
            if (v instanceof ImageView && v.getId() == -1 && v.hasOnClickListeners()) l.add((ImageView) v);
        return l;
    }

    /** A camera button, in the order Photo.takepicture lays them out: 0 shutter, 2 validate. */
    static void camera(Activity a, int button) {
        FrameLayout fp = a.findViewById(R.id.fphoto);
        // The camera's buttons are the last four children of fphoto, so button 0 is the child at
        // childCount - 4.
        fp.getChildAt(fp.getChildCount() - 4 + button).performClick();
        Screen.settle(1);
    }

    @Test
    public void pointCreatedWithAPhotoThenEditedAndDeleted() throws Exception {
        MainActivity a = signin();
        load(a);
        File pic = new File(App.data, "cabane.png");
        Files.write(pic.toPath(), App.picture(0xFF884400));
        // The camera reads the picture file named by this system property; it is cleared once the
        // shot is validated.
        System.setProperty("camera.picture", pic.getAbsolutePath());
        assertTrue(Screen.holdMap("45.102 5.201"));
        assertTrue(Screen.fill(a, "Titre=Cabane"));
        assertTrue(Screen.fill(a, "Commentaire=Une cabane"));
        a.findViewById(R.id.addphoto).performClick();
        while (Screen.answerPermission(a, true)) Screen.settle(0);
        camera(a, 0);
        camera(a, 2);
        System.clearProperty("camera.picture");
        buttons(a).get(0).performClick();

        assertEquals(3, GPX.gpx.poi.length);
        Waypoint w = GPX.gpx.poi[2];
        assertEquals("Cabane", w.name);
        // The comment holds a two-character prefix and then Base64-encoded JSON whose Photo key
        // names the saved picture in allmytracks/images.
        JSONObject x = new JSONObject(new String(Base64.decode(w.cmt.substring(2), Base64.DEFAULT)));
        assertTrue(Misc.givefile("allmytracks/images/" + x.getString("Photo")).length() > 0);
        assertTrue(Screen.tapMap("Cabane"));
        assertTrue(Screen.press(a, "Cabane"));
        assertEquals("Une cabane", ((EditText) a.findViewById(R.id.editcomment)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.vue)).getDrawable());
        // Removing the photo and validating leaves the point with no comment data at all.
        a.findViewById(R.id.delphoto).performClick();
        buttons(a).get(0).performClick();
        assertNull(GPX.gpx.poi[2].cmt);

        Screen.tapMap("Cabane");
        Screen.press(a, "Cabane");
        // Deleting keeps the point's slot in the array with a null name, and its marker disappears
        // from the map.
        buttons(a).get(2).performClick();
        assertNull(GPX.gpx.poi[2].name);
        List<String> titles = new ArrayList<>();
        for (Marker m : Carte.gmap.getMarkers()) titles.add(m.getTitle());
        assertFalse(titles.contains("Cabane"));
    }

    static void cloudfile(String name, byte[] data, String utc) throws Exception {
        File f = new File(App.data, "cloud-service.example/CLUB/tracks/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // The UTC timestamp, with milliseconds, becomes the file's modification time, which the
        // sync compares between the cloud and phone copies.
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLastModified(d.parse(utc).getTime());
    }

    static void localfile(String name, byte[] data, String utc) throws Exception {
        // Same as cloudfile, but for the phone's copy under allmytracks.
        File f = Misc.givefile("allmytracks/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLastModified(d.parse(utc).getTime());
    }

    static byte[] cloud(String name) throws Exception {
        return Files.readAllBytes(new File(App.data, "cloud-service.example/CLUB/tracks/" + name).toPath());
    }

    @Test
    public void sendingToTheCloudWithNoPicturesFolderUploadsTheGpx() throws Exception {
        MainActivity a = signin();
        File walk = load(a);
        assertFalse(Misc.givefile("allmytracks/images").exists());
        assertTrue(Screen.menu("Envoyer au cloud"));
        until(() -> new File(App.data, "cloud-service.example/CLUB/tracks/pro-walk.gpx").exists());
        assertArrayEquals(Files.readAllBytes(walk.toPath()), cloud("pro-walk.gpx"));
        assertFalse(a.isFinishing());
        assertTrue(Carte.flmenu.isShown());
    }

    @Test
    public void pushThenPullKeepPhoneAndCloudInStep() throws Exception {
        MainActivity a = signin();
        byte[] tour = App.resource("tour.gpx"), walk = App.resource("pro-walk.gpx"), jpg = App.picture(0xFF0000FF);
        // lac's phone copy (10:05) is newer than the cloud's, col's cloud copy (12:00) is newer,
        // dune is only in the cloud and mine only on the phone.
        cloudfile("lac.gpx", tour, "2026-05-01 10:00:00.900");
        cloudfile("col.gpx", tour, "2026-05-01 12:00:00.000");
        cloudfile("dune.gpx", tour, "2026-05-01 10:00:00.000");
        localfile("lac.gpx", walk, "2026-05-01 10:05:00.000");
        localfile("col.gpx", walk, "2026-05-01 11:00:00.000");
        localfile("mine.gpx", walk, "2026-05-01 10:00:00.000");
        localfile("images/Rando1.jpg", jpg, "2026-05-01 10:00:00.000");

        assertTrue(Screen.menu("Envoyer au cloud"));
        // The picture is the last file checked; waiting for its full length means the push has
        // finished.
        until(() -> new File(App.data, "cloud-service.example/CLUB/tracks/images/Rando1.jpg").length() == jpg.length);
        assertArrayEquals(walk, cloud("lac.gpx"));          // phone's copy newer: sent
        assertArrayEquals(tour, cloud("col.gpx"));          // cloud's copy newer: kept
        assertArrayEquals(walk, cloud("mine.gpx"));
        assertArrayEquals(jpg, cloud("images/Rando1.jpg"));
        // Pushing also fetches cloud-only files, and fetched copies end with an extra "\r";
        // col.gpx on the phone is not replaced by the push.
        assertEquals(new String(tour, "UTF-8") + "\r", text("allmytracks/dune.gpx"));
        assertEquals(new String(walk, "UTF-8"), text("allmytracks/col.gpx"));

        // With mine.gpx gone from the cloud, a pull removes the phone's copy, and lac.gpx comes
        // back as the pushed walk plus one "\r" byte.
        new File(App.data, "cloud-service.example/CLUB/tracks/mine.gpx").delete();
        assertTrue(Screen.menu("Récupérer du cloud"));
        until(() -> Misc.givefile("allmytracks/lac.gpx").length() == walk.length + 1);
        assertFalse(Misc.givefile("allmytracks/mine.gpx").exists());
        assertEquals(new String(tour, "UTF-8") + "\r", text("allmytracks/col.gpx"));
        assertEquals(new String(walk, "UTF-8") + "\r", text("allmytracks/lac.gpx"));
        assertFalse(Screen.texts(a).contains("Downloading"));
    }

    @Test
    public void downloadingFilesThatAllArriveReportsSuccess() throws Exception {
        MainActivity a = signin();
        cloudfile("dune.gpx", App.resource("tour.gpx"), "2026-05-01 10:00:00.000");
        assertTrue(Screen.menu("Récupérer du cloud"));
        until(() -> Misc.givefile("allmytracks/dune.gpx").exists() && !Screen.texts(a).contains("Downloading"));
        // param stays null until downloadfiles reports; Boolean.TRUE means every listed file
        // arrived.
        ParamRunnable done = new ParamRunnable(null) { public void run() { } };
        // The list passed is a mutable ArrayList of names relative to the cloud's tracks folder.
        Cloud.downloadfiles("allmytracks", new ArrayList<>(List.of("dune.gpx")), done);
        until(() -> done.param != null);
        assertEquals(Boolean.TRUE, done.param);
    }
}
