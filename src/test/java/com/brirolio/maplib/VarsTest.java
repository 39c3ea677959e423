/*
 * Runs a chain of update steps on number, text, list and object vars. It checks the results both
 * on screen and through givevarvalue.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Variables and operators: updates with each operator, chained updates, index syntax, substitution. */
@RunWith(RobolectricTestRunner.class)
public class VarsTest extends GameCase {

    @Test
    public void updatesCombineNumbersAndTextsAtTheirIndex() throws Exception {
        JSONObject chained = set("c", "abc");
        // A second update is linked under Next of the first, so one step sets c to abc and then
        // applies type 17 with d; the expected result is abcd.
        chained.getJSONObject("Object").put("Next", update(17, "c", "d").get("Object"));
        MainActivity a = play(game(new String[]{"n:2", "s:1", "t:1", "o:1", "i:2", "r:1", "c:1", "e:1"}, seq("jeu", true,
                set("n", "7"), update(17, "n", "5"), update(33, "n", "2"), update(65, "n", "3"), update(129, "n", "4"), update(257, "n", "4"),
                set("s", "bonjour"), update(17, "s", " monde"), update(33, "s", "6"), update(33, "s", "-3"),
                chained, update(33, "c", "-9"), set("e", "abc"), update(33, "e", "9"),
                set("t", "[1,2,3]"), set("t[1]", "9"), set("o", "{\"a\":\"x\"}"), set("o[\"b\"]", "y"),
                set("i", "2"), update(16, "n", "i"), set("game.qcm", "6"), update(17, "game.qcm", "4"),
                update(0, "r", "t[1]"), update(16, "r", "o[\"b\"]"), update(16, "r", "t[i]"), update(16, "r", "s[0]"),
                text("#n#/#s#/#r#/#game.qcm#", 100), tap())));
        String screen = Screen.texts(a);
        // The four slashed parts are n, s, r and game.qcm. game.qcm is set to 6, and type 17 with
        // 4 is expected to give 10.
        assertTrue(screen, screen.contains("5/our/9y3o/10"));
        // Setting t[1] stores the text "9", so that element comes back as a quoted string.
        assertEquals("[1,\"9\",3]", GPX.game.givevarvalue("t"));
        assertEquals("y", GPX.game.givevarvalue("o[\"b\"]"));
        assertEquals("abcd", GPX.game.givevarvalue("c"));
        // e is set to abc and updated by type 33 with 9, and it ends empty; c, updated with -9, is
        // still expected to hold abcd.
        assertEquals("", GPX.game.givevarvalue("e"));
    }
}
