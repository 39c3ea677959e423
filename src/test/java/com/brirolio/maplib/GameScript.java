/*
 * Builds .game scripts as nested JSON and plays them through the app. play and playIn pack the
 * script with a two-waypoint track and any extra files into course GAME1, start the app, type the
 * code and confirm it. Every builder returns a step of the form {Type, Object}: display, action,
 * update and test make steps, seq gathers them into Steps, and game gathers sequences. tap, at and
 * drag turn virtual game units into window pixels through Game.runview and GameRect.adapt, so they
 * need a game view already laid out.
 */
package com.brirolio.maplib;

import com.brirolio.gpx2.App;
import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes .game scripts for the game tests and plays them as the program does: a course whose First sequence runs. */
public class GameScript {

    /**
     * The second waypoint carries the link enigme, the same name as the sequence that TriggerTest
     * starts by tapping Enigme on the map.
     */
    public static final String TRACK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"3.00\" creator=\"TrailApp2\"><desc>Jeu</desc>"
            + "<wpt lat=\"45.0000\" lon=\"5.0000\"><name>Depart</name><desc>Le depart</desc><inf>3</inf></wpt>"
            + "<wpt lat=\"45.0030\" lon=\"5.0040\"><name>Enigme</name><desc>Une enigme</desc><inf>9</inf><link>enigme</link></wpt>"
            + "</gpx>";

    /** Downloads the course GAME1 (jeu.gpx + jeu.game + files) by its code and lets the app open it. */
    public static MainActivity play(JSONObject game, Object... files) throws Exception {
        App.server();
        return playIn(game, files);
    }

    /** The same on the stand-in server's current data folder. */
    public static MainActivity playIn(JSONObject game, Object... files) throws Exception {
        // Files come as name/content pairs, so the track and the script take slots 0 to 3 and the
        // caller's pairs follow from slot 4; with no files the array holds just those four.
        Object[] all = new Object[files.length + 4];
        all[0] = "jeu.gpx"; all[1] = TRACK; all[2] = "jeu.game"; all[3] = game.toString();
        System.arraycopy(files, 0, all, 4, files.length);
        App.course("GAME1", "jeu", all);
        MainActivity a = App.start();
        // Callers assert right after this returns, so the settles after each OK must be long
        // enough for the course to open and its First sequence to show.
        Screen.type(a, "GAME1");
        Screen.press(a, "OK");
        Screen.settle(2);
        Screen.press(a, "OK");
        Screen.settle(2);
        return a;
    }

    /** A portrait 4:3 game (750 x 1000 virtual units) with these string/number/timer vars ("name:type") and sequences. */
    public static JSONObject game(String[] vars, JSONObject... seqs) throws Exception {
        JSONArray v = new JSONArray();
        // Each entry is split on its colon, so "score:2" gives Name score and Type 2; an entry
        // without a colon or with a non-numeric type throws, and every var starts with an empty
        // Value.
        for (String s : vars) v.put(new JSONObject().put("Name", s.split(":")[0]).put("Type", Integer.parseInt(s.split(":")[1])).put("Value", ""));
        // Triggers starts as an empty array, which TriggerTest overwrites with put.
        return new JSONObject().put("Orientation", 1).put("ScreenRatio", 0).put("Vars", v).put("Sequences", new JSONArray(seqs))
                .put("Triggers", new JSONArray());
    }

    /** Taps the middle of this view on the screen. */
    public static void tap(Activity a, View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // Down and up are at the same point, so the touch acts as a tap rather than a swipe.
        Screen.touch(a, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f);
    }

    /** The screen point (px) of a point of the game in virtual units. */
    public static float[] at(int vx, int vy) {
        int[] p = new int[2];
        // The view's window origin is added to the scaled offsets, so the point follows the game
        // view wherever the layout puts it.
        Game.runview.getLocationInWindow(p);
        return new float[]{p[0] + GameRect.adapt(vx), p[1] + GameRect.adapt(vy)};
    }

    /** A finger from one point of the game to another (virtual units). */
    public static void drag(Activity a, int x, int y, int x2, int y2) {
        float[] f = at(x, y), t = at(x2, y2);
        Screen.touch(a, f[0], f[1], t[0], t[1]);
    }

    /** The newest visible view of this class (and this hint, for a text field). */
    public static <T extends View> T find(Activity a, Class<T> c, String hint) {
        // The list is walked from last to first, so the most recently added match wins. A non-null
        // hint casts the view to TextView, so it only suits text views; null is returned when
        // nothing matches.
        List<View> views = Screen.visible(a);
        for (int i = views.size() - 1; i >= 0; i--)
            if (c.isInstance(views.get(i)) && (hint == null || hint.equals(String.valueOf(((TextView) views.get(i)).getHint()))))
                return c.cast(views.get(i));
        return null;
    }

    /**
     * First marks the sequence the game starts with; the other sequences in these tests are
     * reached through a test branch, a trigger or a map point.
     */
    public static JSONObject seq(String name, boolean first, JSONObject... steps) throws Exception {
        return new JSONObject().put("Name", name).put("First", first).put("Steps", new JSONArray(steps));
    }

    public static JSONObject label(String label, JSONObject step) throws Exception {
        // The label is added to the given step in place, and that same object is returned.
        return step.put("Etiquette", label);
    }

    public static JSONObject display(int type, String text0, int... rect) throws Exception {
        // type is the display's own Type; the step wrapping it always has Type 0.
        return new JSONObject().put("Type", 0).put("Object", disp(type, text0, rect));
    }

    public static JSONObject disp(int type, String text0, int... rect) throws Exception {
        // Every display gets size 15 white text on a transparent background, with Coul 0.
        JSONObject d = new JSONObject().put("Type", type).put("Coul", 0).put("Text0", text0)
                .put("Text", new JSONObject().put("Size", 15).put("Color", "#FFFFFFFF").put("Backcolor", "#00000000"));
        // A Rect is written only when exactly four numbers are given, in the order left, top,
        // right, bottom; any other count leaves the display without one, as in the puzzle's "3x2"
        // entry.
        if (rect.length == 4) d.put("Rect", new JSONObject().put("Left", rect[0]).put("Top", rect[1]).put("Right", rect[2]).put("Bottom", rect[3]));
        return d;
    }

    /** A text line at the given top, 80 units high. */
    public static JSONObject text(String text0, int top) throws Exception {
        // With top 700 the line spans 700 to 779, which is 80 units counted inclusively, and runs
        // from 20 to 730 across.
        return display(2, text0, 20, top, 730, top + 79);
    }

    public static JSONObject action(int type, String text, JSONObject... disps) throws Exception {
        JSONObject a = new JSONObject().put("Type", type).put("Disp", new JSONArray(disps));
        // A null text leaves the Text key out altogether, which the QCM, zone and puzzle actions
        // rely on.
        if (text != null) a.put("Text", text);
        return new JSONObject().put("Type", 1).put("Object", a);
    }

    /** Wait for a tap. */
    public static JSONObject tap() throws Exception {
        return action(0, "");
    }

    public static JSONObject update(int type, String name, String value) throws Exception {
        // name may carry an index such as t[1] or o["b"], as VarsTest shows.
        return new JSONObject().put("Type", 3).put("Object", new JSONObject().put("Type", type).put("Name", name).put("Value", value));
    }

    /** Sets a var to a literal. */
    public static JSONObject set(String name, String value) throws Exception {
        return update(1, name, value);
    }

    public static JSONObject tb(String var, int ope, String value) throws Exception {
        // Opevalue is true and the right-hand side goes in Valuestr; with ope 0 the tests expect
        // the test to hold when the var equals that value.
        return new JSONObject().put("Varname", var).put("Ope", ope).put("Opevalue", true).put("Valuestr", value);
    }

    public static JSONObject cond(JSONObject tb, String branch) throws Exception {
        JSONObject t = new JSONObject().put("Tb", tb);
        // Branchement names the sequence to jump to when the test holds; triggers pass null
        // because the trigger itself names its target.
        if (branch != null) t.put("Branchement", branch);
        return t;
    }

    public static JSONObject test(JSONObject cond) throws Exception {
        return new JSONObject().put("Type", 2).put("Object", cond);
    }
}
