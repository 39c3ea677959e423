/*
 * Runs a multiple-choice action and a zone action. It checks that the chosen entry's number goes
 * into game.qcm and drives a test branch, and that the question and its answers leave the screen.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A QCM answer or a tapped zone: its number in game.qcm, the question and answers taken off. */
@RunWith(RobolectricTestRunner.class)
public class QcmTest extends GameCase {

    @Test
    public void theTappedAnswerIsTheQcmValue() throws Exception {
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(1, null, disp(2, "Quelle couleur ?", 20, 100, 730, 179), disp(2, "Rouge", 20, 300, 730, 379),
                        disp(2, "Vert", 20, 400, 730, 479), disp(2, "Bleu", 20, 500, 730, 579)),
                test(cond(tb("game.qcm", 0, "2"), "bon")), text("faux", 700), tap()),
                seq("bon", false, text("bravo #game.qcm#", 700), tap())));
        // Vert is the second answer, so game.qcm becomes 2, the test on 2 jumps to bon, and the
        // first sequence's faux text never shows.
        assertTrue(Screen.press(a, "Vert"));
        String screen = Screen.texts(a);
        assertTrue(screen, screen.contains("bravo 2") && !screen.contains("Rouge") && !screen.contains("faux"));
        assertEquals(2, Game.getqcm());
    }

    @Test
    public void aZoneActionWithoutTextTakesTheTappedZone() throws Exception {
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(7, null, disp(2, "Touchez", 20, 100, 730, 179), disp(2, "z1", 0, 500, 374, 599), disp(2, "z2", 375, 500, 749, 599)),
                text("zone #game.qcm#", 700), tap())));
        // Virtual point (500, 550) lies inside z2's rectangle (375 to 749 across, 500 to 599
        // down), so the expected value is 2; the Touchez display is not counted as a zone.
        drag(a, 500, 550, 500, 550);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("zone 2"));
    }
}
