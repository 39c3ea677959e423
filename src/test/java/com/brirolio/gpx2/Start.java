/*
 * Runs the app by hand: it starts standin.Server on the data folder, standin.Hosts and, when its
 * folder exists, standin.Quiz, then builds MainActivity and reads one action per line from
 * standard input. Each line is dispatched to a Screen call, open permission dialogs are granted,
 * Screen.phone hands back whichever activity is now in front, and the step's label, screenshot
 * path and screen texts are printed. The activity variable follows what Screen.phone returns, so
 * later actions reach the current screen. With start.storage set, keep mirrors the app's external
 * files folder into that folder after every step and after shutdown.
 */
package com.brirolio.gpx2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as a user would here: the stand-in server on the data folder named by -Dstandin.data, the real
 * MainActivity under Robolectric, then one user action a line from standard input, writing out after each step what
 * the screen shows (texts, and screen-N.png in -Dstart.out). The permissions the app asks for are granted. With
 * -Dstart.storage=DIR the app's storage is filled from DIR at start and copied back after each step and once the user
 * has left the app, so that it is kept when the app exits by itself.
 * Actions: type TEXT, press TEXT, longpress TEXT, touch X Y [X2 Y2] (px, a tap or a drag), hold X Y (a long press),
 * walk LAT LON (a GPS fix),
 * map TITLE|LAT LON (tap a marker or the map), pinch X Y FACTOR (two fingers around a point, spread or closed),
 * choose TEXT (an item of a drop-down list), holdmap LAT LON (long press on the map), pan LAT LON ZOOM (the map
 * dragged to there), menu ITEM (the map's menu
 * button, then its item), item TEXT (a row of a list), fill FIELD=TEXT (the text field showing FIELD as hint or text),
 * pick FILE (the file chosen in the system's file picker), camera FILE (what the camera sees), steps N (the user walks
 * N steps), heading DEG (the compass reads DEG degrees), back, wait SECONDS, quit. Between two steps the phone does its
 * part (Screen.phone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Splits on runs of whitespace after trimming, so " 10  20 " gives [10.0, 20.0]; a word that
     * is not a number throws NumberFormatException and ends the run.
     */
    static float[] numbers(String arg) {
        String[] p = arg.trim().split("\\s+");
        float[] f = new float[p.length];
        for (int i = 0; i < p.length; i++) f[i] = Float.parseFloat(p[i]);
        return f;
    }

    /** Copies the folder from into to, sub-folders included. */
    static void copy(File from, File to) throws Exception {
        // from must be an existing folder, since listFiles gives null otherwise and the loop would
        // throw; sub-folders are created in to before recursing into them.
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) { t.mkdirs(); copy(f, t); }
            else Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/screen"));
        out.mkdirs();
        File data = new File(System.getProperty("standin.data", "target/standin"));
        standin.Server.start(data);
        standin.Hosts.install();
        // the phone is on the Wi-Fi of this machine, where the quiz server runs when it has a data folder
        Screen.wifi("127.0.0.2");
        if (new File(data, standin.Quiz.NAME).isDirectory()) standin.Quiz.start(new File(data, standin.Quiz.NAME));
        String dir = System.getProperty("start.storage", "");
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        // An empty start.storage, or one that is not a folder, leaves the storage as it is; the
        // empty default also turns off keep and the orderly shutdown below.
        if (new File(dir).isDirectory()) copy(new File(dir), storage);
        Screen.sensors();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        Screen.settle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int step = 0;
        // line starts empty, so the first pass acts on nothing and records the starting screen as
        // step 0, labelled start.
        String line = "";
        do {
            line = line.trim();
            // arg is everything after the first space, so "fill Name=Ann Lee" gives "Name=Ann
            // Lee"; a line without a space gives an empty arg.
            String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
            // done stays true for actions whose Screen call returns nothing; only the calls that
            // return a boolean can report that nothing was found to act on.
            boolean done = true;
            // Commands match by prefix including the trailing space, so an unknown word falls
            // through every branch and only the screen is recorded. touch passes its first two
            // numbers and its last two, so "touch 100 200" is a tap at (100, 200) and four numbers
            // make a drag. camera only sets the camera.picture system property and acts on nothing
            // itself.
            if (line.startsWith("type ")) done = Screen.type(activity, arg);
            else if (line.startsWith("press ")) done = Screen.press(activity, arg);
            else if (line.startsWith("longpress ")) done = Screen.longPress(activity, arg);
            else if (line.startsWith("touch ")) { float[] f = numbers(arg); Screen.touch(activity, f[0], f[1], f[f.length - 2], f[f.length - 1]); }
            else if (line.startsWith("hold ")) { float[] f = numbers(arg); Screen.hold(activity, f[0], f[1]); }
            else if (line.startsWith("walk ")) { float[] f = numbers(arg); Screen.walk(f[0], f[1]); }
            else if (line.startsWith("map ")) done = Screen.tapMap(arg);
            else if (line.startsWith("holdmap ")) done = Screen.holdMap(arg);
            else if (line.startsWith("pan ")) done = Screen.panMap(arg);
            else if (line.startsWith("menu ")) done = Screen.menu(arg);
            else if (line.startsWith("item ")) done = Screen.item(activity, arg);
            else if (line.startsWith("fill ")) done = Screen.fill(activity, arg);
            else if (line.startsWith("pick ")) done = Screen.pick(activity, new File(arg));
            else if (line.startsWith("pinch ")) { float[] f = numbers(arg); Screen.pinch(activity, f[0], f[1], f[2]); }
            else if (line.startsWith("choose ")) done = Screen.choose(activity, arg);
            else if (line.startsWith("camera ")) System.setProperty("camera.picture", new File(arg).getAbsolutePath());
            else if (line.equals("back")) activity.onBackPressed();
            else if (line.startsWith("wait ")) Screen.settle(Double.parseDouble(arg));
            else if (line.startsWith("steps ")) Screen.steps(Integer.parseInt(arg.trim()));
            else if (line.startsWith("heading ")) Screen.heading(Float.parseFloat(arg.trim()));
            while (Screen.answerPermissionDialog(activity, true)) Screen.settle(1);
            // Screen.phone may return a different activity, which the screenshot and the next
            // actions must use.
            activity = Screen.phone(activity);
            Screen.settle(1);
            File png = new File(out, "screen-" + step + ".png");
            Screen.png(activity, png);
            // Prints e.g. "=== press OK -> target/screen/screen-3.png", with " (nothing to act
            // on)" added when done is false.
            System.out.println("=== " + (line.isEmpty() ? "start" : line) + (done ? "" : " (nothing to act on)") + " -> " + png);
            System.out.print(Screen.texts(activity));
            // Kept after every step so the storage survives even if the next action makes the app
            // exit.
            if (!dir.isEmpty()) keep(storage, dir);
            step++;
        } while ((line = in.readLine()) != null && !line.trim().equals("quit"));
        if (dir.isEmpty()) return;
        // An activity other than the first is finished and handed to Screen.phone before the first
        // one is paused, stopped and destroyed, so the app's stop-time save happens before the
        // final keep.
        if (activity != app.get()) { activity.finish(); Screen.phone(activity); }
        app.pause().stop().destroy();
        Screen.settle(1);
        keep(storage, dir);
    }

    /** Copies the app's storage back to dir (after each step, before the next one can exit the app, and after quit). */
    static void keep(File storage, String dir) throws Exception {
        // Deletes the old copy with the deepest paths first, since reverse order puts children
        // before their folder and File.delete fails on a non-empty folder; files the app removed
        // thus also vanish from dir.
        if (new File(dir).exists()) Files.walk(new File(dir).toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        new File(dir).mkdirs();
        copy(storage, new File(dir));
    }
}
