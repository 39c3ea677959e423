/*
 * Test helpers that create a fresh server data folder, start MainActivity under Robolectric and
 * publish courses into that folder. course writes a zip of the given entries and a catalogue
 * record. publish then merges the record into a JSON array file keyed by Code. Tests call server
 * first, because data is static and every other helper writes below it.
 */
package com.brirolio.gpx2;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs the app as its users do, against the stand-in server on a data folder of the test's own. */
public class App {

    public static File data;

    /** A fresh data folder for the stand-in server, with its host names pointed at it. */
    public static File server() throws Exception {
        // A new temporary folder on each call, so no test sees courses left by another.
        data = Files.createTempDirectory("standin").toFile();
        standin.Server.start(data);
        standin.Hosts.install();
        return data;
    }

    /** Starts MainActivity as Android does and grants the location permission it asks for. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the permission answer, settle(1) lets work queued by startup run before the caller
        // acts.
        Screen.answerPermission(activity, true);
        Screen.settle(1);
        return activity;
    }

    /** Reads a file of the test resources. */
    public static byte[] resource(String name) throws Exception {
        // Resources are looked up under /course/ on the test classpath.
        try (InputStream in = App.class.getResourceAsStream("/course/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * A 40 x 30 PNG of one solid colour, used as a small image file; different colours give
     * different file contents.
     */
    public static byte[] picture(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Puts a course on the stand-in server: its zip of the given files (name, bytes, name, bytes, ...) at
     * courses/NAME.zip and its record in the code catalogue. Returns the record, to change before publish().
     */
    public static JSONObject course(String code, String name, Object... files) throws Exception {
        File dir = new File(data, "www.trailcodes.example/courses");
        dir.mkdirs();
        File zip = new File(dir, name + ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments alternate between name and content. Content is a String, written as UTF-8,
            // or a byte array; an odd count throws on the missing content.
            for (int i = 0; i < files.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) files[i]));
                z.write(files[i + 1] instanceof String ? ((String) files[i + 1]).getBytes("UTF-8") : (byte[]) files[i + 1]);
                z.closeEntry();
            }
        }
        // Size is the zip's byte length, which tests compare with the downloaded file to see an
        // update arrive.
        JSONObject rec = new JSONObject().put("Code", code).put("Prop", "Club").put("Name", name)
                .put("Lien", "https://www.trailcodes.example/courses/" + name + ".zip")
                .put("Desc", "#Club du lac#Bonne balade").put("Desclong", "").put("Size", zip.length())
                .put("Date", "2026-01-01");
        publish(rec);
        return rec;
    }

    /** Adds or replaces a record in the catalogue that code.php answers from. */
    public static void publish(JSONObject rec) throws Exception {
        File cat = new File(data, "www.trailcodes.example/courses.json");
        JSONArray all = cat.exists() ? new JSONArray(new String(Files.readAllBytes(cat.toPath()), "UTF-8")) : new JSONArray();
        JSONArray out = new JSONArray();
        // Every earlier record with the same Code is dropped before the new one is appended.
        // Publishing twice therefore replaces rather than duplicates, and the record moves to the
        // end.
        for (int i = 0; i < all.length(); i++)
            if (!all.getJSONObject(i).getString("Code").equals(rec.getString("Code"))) out.put(all.get(i));
        out.put(rec);
        Files.write(cat.toPath(), out.toString().getBytes("UTF-8"));
    }

    /** The standard test course: the lake tour with its track, three points, intro pictures and an empty game. */
    public static JSONObject tour(String code) throws Exception {
        // Entries: the track, a game file with empty sequences, and two solid-colour images.
        return course(code, "tour", "tour.gpx", resource("tour.gpx"), "tour.game",
                "{\"Orientation\":1,\"ScreenRatio\":0,\"Sequences\":[],\"Vars\":[],\"Triggers\":[]}",
                "background.jpg", picture(0xFF336699), "logo.png", picture(0xFFFFCC00));
    }
}
