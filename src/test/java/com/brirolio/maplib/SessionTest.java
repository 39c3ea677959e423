/*
 * Plays a game once to fill its vars and checks the values written to @jeu.game.prf. It then
 * reopens the course from a fresh activity and checks that those values come back.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertTrue;

import com.brirolio.gpx2.App;
import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session: vars saved to @jeu.game.prf at each sequence end and restored when the game starts again. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends GameCase {

    @Test
    public void varsAndAPausedTimerComeBackWhenTheCourseIsOpenedAgain() throws Exception {
        // On the first run score is empty, so the test falls through. On the restart score is
        // restored to 7, and the same test jumps to suite.
        MainActivity a = play(game(new String[]{"score:2", "chrono:3"}, seq("jeu", true,
                test(cond(tb("score", 0, "7"), "suite")),
                set("score", "7"), set("chrono", "1"), action(0, "#D2"), set("chrono", "0"), set("game.input", "bravo"),
                text("#score# #chrono#", 100), tap()),
                seq("suite", false, text("encore #score# #chrono# #game.input#", 100), tap())));
        // chrono counted during the #D2 wait and was then paused, so it shows 02".
        assertTrue(Screen.texts(a).contains("7 02\""));
        // This tap ends the sequence, and the prf file is expected to exist right afterwards.
        Screen.touch(a, 100, 100, 100, 100);
        String prf = Misc.lirefichierexterne(Misc.givefile("@jeu.game.prf")).replaceAll("\\s", "");
        // Whitespace is stripped before matching; the paused timer is saved as the plain number 2.
        assertTrue(prf, prf.contains("{\"Name\":\"score\",\"Value\":\"7\"},{\"Name\":\"chrono\",\"Value\":\"2\"}"));
        MainActivity b = App.start();
        Screen.press(b, "GAME1");
        Screen.settle(3);
        // game.input, set to bravo on the first run, is restored along with the declared vars.
        assertTrue(Screen.texts(b), Screen.texts(b).contains("encore 7 02\" bravo"));
    }
}
