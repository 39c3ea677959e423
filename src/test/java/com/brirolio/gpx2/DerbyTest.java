/*
 * Checks team play end to end. derby() writes an operation list and a player list as JSON files
 * under a host-named directory in App.server(); it must run before App.start() so the files exist
 * when the app asks for them. Each test types a code through code(), waits with until() for screen
 * text, then reads back the session file, the stored courses and the records the app wrote into
 * players.json. menu(), leave() and tile() chain in that order to get from a course's menu back to
 * the chooser and into another course.
 */
package com.brirolio.gpx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Game;
import com.brirolio.maplib.Parcours;
import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Team play against the stand-in derby server (J37-J40). */
@RunWith(AppRunner.class)
public class DerbyTest {

    /**
     * Tests read these records by position through player(d, i): index 0 is on OPS1 with no team,
     * index 1 has "?" as operation, index 2 is already in Bleu, so reordering them breaks the
     * assertions.
     */
    static final String PLAYERS = "[{\"Id\":7,\"Login\":\"ana@club.fr\",\"Operation\":\"OPS1\",\"Team\":\"\",\"Pseudo\":\"Ana\",\"Score\":0},"
            + "{\"Id\":8,\"Login\":\"bob@club.fr\",\"Operation\":\"?\",\"Team\":\"\",\"Pseudo\":\"Bob\",\"Score\":0},"
            + "{\"Id\":9,\"Login\":\"cleo@club.fr\",\"Operation\":\"OPS1\",\"Team\":\"Bleu\",\"Pseudo\":\"Cleo\",\"Score\":0}]";

    /** The derby server's data: operation OPS1 plays course TOUR1 with teams Rouge and Bleu; Ana and Cleo are on it, Bob on none yet. */
    static File derby() throws Exception {
        File d = new File(App.server(), "www.derbyhost.example");
        d.mkdirs();
        // The Team field holds the launch code that later shows up as Launch in the session file
        // and in the stored course.
        Files.writeString(new File(d, "operations.json").toPath(),
                "[{\"Operation\":\"OPS1\",\"Team\":\"CODE@TOUR1/0/tour.gpx\",\"Teams\":[\"Rouge\",\"Bleu\"]}]");
        Files.writeString(new File(d, "players.json").toPath(), PLAYERS);
        return d;
    }

    static JSONObject player(File d, int i) throws Exception {
        // Reads the file afresh on every call, so a test sees what the app last wrote rather than
        // PLAYERS.
        return new JSONArray(Files.readString(new File(d, "players.json").toPath())).getJSONObject(i);
    }

    static void code(MainActivity a, String text) {
        Screen.type(a, text);
        Screen.press(a, "OK");
    }

    /** Lets the app run (its requests take real time) until this holds, or up to about 20 s. */
    static boolean until(Callable<Boolean> ok) throws Exception {
        // The condition is checked before each half-second settle, so one already true costs no
        // wait; after the last settle it is checked once more and returned, not thrown, so callers
        // assert on it.
        for (int i = 0; i < 60 && !ok.call(); i++) Screen.settle(0.5);
        return ok.call();
    }

    static boolean until(MainActivity a, String text) throws Exception {
        return until(() -> Screen.texts(a).contains(text));
    }

    /** The course's main menu is on screen. */
    static boolean menu(MainActivity a) throws Exception {
        // The label is compared in capitals, as the menu shows it, and GPX.status must also read
        // 24 once it appears.
        return until(a, a.getString(R.string.menu_1).toUpperCase()) && GPX.status == 24;
    }

    /** Leaves the course by back and its confirmation, back to the chooser. */
    static boolean leave(MainActivity a) throws Exception {
        Thread.sleep(1100); // as a user does: within the second of the menu's save, the app reloads the course (J3)
        a.onBackPressed();
        Screen.settle(1);
        // OK answers the confirmation the back press opens; the wait ends on the chooser's footer
        // text.
        Screen.press(a, "OK");
        return until(a, "© Randosmart");
    }

    /** Scrolls to the chooser tile showing this label ("" for the new-code tile) and taps it. */
    static boolean tile(MainActivity a, String label) {
        for (View v : Screen.visible(a)) {
            // For the empty label the new-code tile is taken as the first child of the
            // ScrollView's first child, so this depends on that tile coming first; other views are
            // skipped unless a TextView's text equals the label exactly.
            if (label.isEmpty() && v instanceof ScrollView) v = ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(0);
            else if (!(v instanceof TextView && ((TextView) v).getText().toString().equals(label))) continue;
            // Scrolling the tile into view first keeps its location inside the screen; settle(0)
            // applies the scroll before the location is read.
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            Screen.settle(0);
            int[] p = new int[2];
            v.getLocationOnScreen(p);
            Screen.touch(a, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f);
            return true;
        }
        return false;
    }

    @Test
    public void loginAndCodeLaunchTheTeamCourse() throws Exception {
        // The login#operation form: the session must carry Id 7 from the first record, the course
        // must be stored under TOUR1, and that record must turn START in Rouge, the first of the
        // two teams.
        File d = derby();
        App.tour("TOUR1");
        MainActivity a = App.start();
        code(a, "ana@club.fr#OPS1");
        assertTrue(menu(a));
        JSONObject session = new JSONObject(Misc.lirefichierexterne(Misc.givefile("derby.save.prf")));
        assertEquals("OPS1 ana@club.fr CODE@TOUR1/0/tour.gpx 7", session.getString("Operation") + " " + session.getString("Login")
                + " " + session.getString("Launch") + " " + session.getInt("Id"));
        Parcours p = Parcours.loadall().get(0);
        assertEquals("TOUR1 OPS1 ana@club.fr CODE@TOUR1/0/tour.gpx 7", p.code + " " + p.Operation + " " + p.Login + " " + p.Launch + " " + p.Id);
        assertEquals("START Rouge", player(d, 0).getString("Status") + " " + player(d, 0).getString("Team"));
    }

    @Test
    public void loginWithoutCodeAsksItAndJoinsTheOperation() throws Exception {
        // A login alone makes the app ask for the code; the second entry then writes OPS1 and
        // Rouge into the record that held "?".
        File d = derby();
        App.tour("TOUR1");
        MainActivity a = App.start();
        code(a, "bob@club.fr");
        assertTrue(until(a, a.getString(R.string.txt_avis5)));
        code(a, "OPS1");
        assertTrue(menu(a));
        assertEquals("OPS1 Rouge", player(d, 1).getString("Operation") + " " + player(d, 1).getString("Team"));
    }

    @Test
    public void unknownLoginIsRefusedAndTheCodeAskedAgain() throws Exception {
        // No record has this login, so after the refusal and OK the start screen returns and
        // neither preference file may exist.
        derby();
        App.tour("TOUR1");
        MainActivity a = App.start();
        code(a, "zoe@club.fr#OPS1");
        assertTrue(until(a, a.getString(R.string.txt_avis4)));
        Screen.press(a, "OK");
        Screen.settle(1);
        assertTrue(Screen.texts(a).contains(a.getString(R.string.txt_main3)));
        assertFalse(Misc.givefile("derby.save.prf").exists() || Misc.givefile("#rs.prf").exists());
    }

    @Test
    public void storedTeamCourseRelaunchesFromItsTileThenAloneLaunchesItself() throws Exception {
        // Stores a plain course and the team course, relaunches the team one from its two-line
        // tile, then holds the LAC2 tile: the store drops from two courses to one and the team
        // course opens without a tap.
        derby();
        App.tour("TOUR1");
        App.course("LAC2", "lac", "lac.gpx", App.resource("tour.gpx"));
        MainActivity a = App.start();
        code(a, "LAC2");
        until(a, "Bonne balade");
        Screen.press(a, "OK");
        assertTrue(menu(a) && leave(a) && tile(a, ""));
        code(a, "ana@club.fr#OPS1");
        assertTrue(menu(a) && leave(a) && tile(a, "OPS1\nana@club.fr"));
        assertTrue(menu(a));
        assertEquals("tour", GPX.namegpx.get(GPX.namegpx.size() - 1));
        assertEquals("Rouge", new JSONObject(Game.derbyuser).getString("Team"));
        assertEquals(2, Parcours.loadall().size());
        assertTrue(leave(a));
        View t = CoursesTest.tile(a, "LAC2");
        Screen.hold(a, CoursesTest.x(t), CoursesTest.y(t));
        Screen.press(a, "OK");
        assertTrue(menu(a));
        assertEquals("tour", GPX.namegpx.get(GPX.namegpx.size() - 1));
        assertEquals(1, Parcours.loadall().size());
    }

    @Test
    public void relaunchOfAnIdTheServerForgotClearsTheSession() throws Exception {
        File d = derby();
        App.tour("TOUR1");
        MainActivity a = App.start();
        code(a, "ana@club.fr#OPS1");
        assertTrue(menu(a) && Misc.givefile("derby.save.prf").exists());
        // Emptying the list makes the saved Id 7 unknown, so the next start's relaunch is refused
        // and the session file removed.
        Files.writeString(new File(d, "players.json").toPath(), "[]");
        Thread.sleep(1100); // a later start: within the second of the menu's save, the app reloads the course (J3)
        a = App.start();
        assertTrue(until(a, a.getString(R.string.txt_avis4)));
        assertFalse(Misc.givefile("derby.save.prf").exists());
    }

    @Test
    public void gameReadsAndSendsThePlayerRecord() throws Exception {
        File d = derby();
        // DERBY@INIT runs before the text, Score and Status are set, then DERBY@UPDATE: the shown
        // "Cleo equipe Bleu" proves INIT filled the variables from the third record.
        App.course("TOUR1", "jeu", "jeu.gpx", App.resource("tour.gpx"), "jeu.game", "{\"Orientation\":1,\"ScreenRatio\":0,\"Vars\":["
                + "{\"Type\":1,\"Name\":\"Id\",\"Value\":\"\"},{\"Type\":1,\"Name\":\"Login\",\"Value\":\"\"},{\"Type\":1,\"Name\":\"Team\",\"Value\":\"\"},"
                + "{\"Type\":1,\"Name\":\"Pseudo\",\"Value\":\"\"},{\"Type\":1,\"Name\":\"Status\",\"Value\":\"\"},{\"Type\":2,\"Name\":\"Score\",\"Value\":\"0\"}],"
                + "\"Sequences\":[{\"Name\":\"debut\",\"First\":true,\"Steps\":[{\"Type\":1,\"Object\":{\"Type\":8,\"Text\":\"DERBY@INIT\"}},"
                + "{\"Type\":0,\"Object\":{\"Type\":2,\"Coul\":0,\"Text0\":\"#Pseudo# equipe #Team#\",\"Rect\":{\"Left\":50,\"Top\":100,\"Right\":700,\"Bottom\":300}}},"
                + "{\"Type\":3,\"Object\":{\"Type\":1,\"Name\":\"Score\",\"Value\":\"12\"}},{\"Type\":3,\"Object\":{\"Type\":1,\"Name\":\"Status\",\"Value\":\"END\"}},"
                + "{\"Type\":1,\"Object\":{\"Type\":8,\"Text\":\"DERBY@UPDATE\"}},{\"Type\":1,\"Object\":{\"Type\":0,\"Text\":\"\"}}]}]}");
        MainActivity a = App.start();
        code(a, "cleo@club.fr#OPS1");
        assertTrue(until(a, "Cleo equipe Bleu"));
        // optString yields "" while the record has no Status, so the wait lasts until the update
        // is written.
        assertTrue(until(() -> player(d, 2).optString("Status").equals("END")));
        assertEquals("12 Bleu", player(d, 2).getInt("Score") + " " + player(d, 2).getString("Team"));
    }
}
