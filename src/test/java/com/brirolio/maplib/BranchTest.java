/*
 * Builds a small game from GameScript helpers and plays it, checking that test chains branch, jump
 * to a labelled step in another sequence, come back, and branch to a sequence that receives a
 * value. Each step reached along the way adds its piece to r, and fin2 finally shows r, so a wrong
 * branch shows up as a missing piece or a different text.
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

/** Test chains (AND/OR, literal or var operand, number or text) and the branches they take. */
@RunWith(RobolectricTestRunner.class)
public class BranchTest extends GameCase {

    /**
     * Joins two conditions with the given logic value and puts the branch only on the first one;
     * the second one's branch is null.
     */
    static JSONObject chain(JSONObject first, int logic, JSONObject next, String branch) throws Exception {
        return test(cond(first, branch).put("Opelogique", logic).put("Next", cond(next, null)));
    }

    @Test
    public void chainsCallJumpAndBranchToTheNamedSequence() throws Exception {
        JSONObject proc = seq("proc", false, update(16, "r", "p"), set("game.afterproc", "fin2"));
        // proc declares p in Initvarseqs; the test in fin gives p the value 42 through Initvartest
        // when it branches to proc, and the last assertion checks that p kept it.
        proc.put("Initvarseqs", new JSONArray().put(new JSONObject().put("Namevar", "p").put("Typevar", 1)));
        MainActivity a = play(game(new String[]{"a:2", "b:1", "n:2", "r:1", "p:1", "target:1"},
                seq("jeu", true, set("a", "5"), set("b", "abc"), set("n", "10"),
                        chain(tb("a", 5, "5"), 1, tb("b", 0, "abc"), "$sub#s2"),
                        chain(tb("a", 0, "5"), 2, tb("b", 1, "abc"), "#end"),
                        update(17, "r", "-ret"),
                        test(cond(tb("a", 2, "n").put("Opevalue", false), "autre#deux")),
                        set("r", "perdu")),
                seq("sub", false, set("r", "saute"), label("s2", set("r", "sub"))),
                seq("autre", false, set("r", "saute"), label("deux", update(17, "r", "-autre")), set("target", "fin"),
                        test(cond(tb("target", 0, ""), "#BranchSequence")), set("r", "perdu")),
                seq("fin", false, test(cond(tb("n", 5, "9"), "proc").put("Initvartest",
                        new JSONArray().put(new JSONObject().put("Namevar", "p").put("Valuevar", "42")))), set("r", "perdu")),
                proc,
                seq("fin2", false, text("#r#", 100), tap())));
        // The expected text traces the path: "sub" from label s2 (the "saute" before it skipped),
        // "-ret" after coming back, "-autre" from label deux, "42" from proc. The #end chain must
        // not branch, and no "perdu" set may be reached.
        String screen = Screen.texts(a);
        assertTrue(screen, screen.contains("sub-ret-autre42"));
        assertEquals("42", GPX.game.givevarvalue("p"));
    }
}
