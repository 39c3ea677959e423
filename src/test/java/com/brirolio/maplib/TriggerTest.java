/*
 * Adds a trigger to a game and checks that its sequence starts when its test turns true. With
 * Onlyone set it fires once; without it, one poll adds one run each second.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Triggers polled each second while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest extends GameCase {

    static JSONObject trigger(int action, String seq, boolean once, JSONObject tb) throws Exception {
        // The trigger's test has no branch, so cond gets null; Actionname names the sequence that
        // action 1 starts.
        return new JSONObject().put("Name", seq).put("Action", action).put("Actionname", seq).put("Onlyone", once).put("Test", cond(tb, null));
    }

    @Test
    public void aTriggerBranchesWhenItsTestTurnsTrue() throws Exception {
        JSONObject g = game(new String[]{"compte:3", "n:2"}, seq("jeu", true, set("compte", "-3"), text("attente", 100), tap()),
                seq("alarme", false, update(17, "n", "1"), text("alarme #n#", 100), tap()));
        // compte is set to -3 and counts down, so its test on 0 turns true a few seconds into the
        // game.
        g.put("Triggers", new JSONArray().put(trigger(1, "alarme", true, tb("compte", 0, "0"))));
        MainActivity a = play(g);
        assertTrue(Screen.texts(a), !Screen.texts(a).contains("alarme"));
        // Five seconds cover the countdown. n must read exactly 1, so the sequence ran once even
        // though polls continued.
        Screen.settle(5);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("alarme 1\n"));
        assertEquals("1", GPX.game.givevarvalue("n"));
    }

    @Test
    public void aPointsSequenceKeepsOneTriggerPollEachSecond() throws Exception {
        // No sequence here has First set; enigme runs when Enigme is tapped on the map, and it
        // sets go to 1 while it waits for a tap.
        JSONObject g = game(new String[]{"go:2", "n:2"}, seq("init", false, set("go", "0")),
                seq("enigme", false, display(0, "#FF204060"), set("go", "1"), text("enigme", 100), tap()),
                seq("alarme", false, update(17, "n", "1"), text("alarme #n#", 200), tap()));
        g.put("Triggers", new JSONArray().put(trigger(1, "alarme", false, tb("go", 0, "1"))));
        play(g);
        assertTrue(Screen.tapMap("Enigme"));
        Screen.settle(2);
        // With Onlyone false and go kept at 1, n must grow by exactly one in one second; a second
        // poll running alongside the map sequence would add two.
        int n = Integer.parseInt(GPX.game.givevarvalue("n"));
        Screen.settle(1);
        assertEquals(n + 1, Integer.parseInt(GPX.game.givevarvalue("n")));
    }
}
