/*
 * Runs two timer vars through a three-second wait and checks the values shown one and three
 * seconds after the game opens.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertTrue;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timer vars counting up and down, paused, shown each second and tested. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest extends GameCase {

    @Test
    public void timersCountUpAndDownAndAPausedOneFailsItsTests() throws Exception {
        // chrono starts counting at 1 and is paused after #D3. compte starts at -10 and is shown
        // as a countdown from 10.
        MainActivity a = play(game(new String[]{"chrono:3", "compte:3", "r:1"}, seq("jeu", true,
                set("chrono", "1"), set("compte", "-10"), action(0, "#D3"), set("chrono", "0"),
                test(cond(tb("chrono", 0, "3"), "perdu")), set("r", "ok"),
                text("#chrono# #compte# #r#", 100), tap()),
                seq("perdu", false, text("perdu", 300), tap())));
        Screen.settle(1);
        // chrono reads 3, yet the test on 3 is expected not to branch to perdu, since r is set to
        // ok; compte has gone from 10 to 7.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("03\" 07\" ok"));
        Screen.settle(2);
        // Two seconds later the paused chrono still reads 03" while compte reads 05".
        assertTrue(Screen.texts(a), Screen.texts(a).contains("03\" 05\" ok"));
    }
}
