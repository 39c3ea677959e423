/*
 * Plays one-step games that ask for text and checks what lands in game.input, game.input1 and
 * game.qcm, either after the validate icon is tapped or after a zone is tapped.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text input: its fields, the #U #L #B rules, the validate icon, the Done key and the zones. */
@RunWith(RobolectricTestRunner.class)
public class InputTest extends GameCase {

    @Test
    public void oneFieldUppercasedWithoutSpacesOnTheValidateIcon() throws Exception {
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(2, "#U#B", disp(2, "Le mot ?", 20, 200, 730, 299)), text("mot #game.input#", 700), tap())));
        // Spaces are typed at the start, in the middle and at the end; the expected LELACBLEU
        // shows #U upper-casing the text and #B dropping every space.
        Screen.type(a, " le lac bleu ");
        tap(a, find(a, ImageView.class, null));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("mot LELACBLEU"));
        assertEquals("LELACBLEU", Game.getsaisie());
    }

    @Test
    public void twoFieldsLowercasedAndAZone() throws Exception {
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(2, "#IN2#NB1#L", disp(2, "Nom", 20, 200, 730, 299), disp(2, "Ville", 20, 300, 730, 399), disp(2, "ok", 20, 500, 730, 599)),
                text("#game.input#/#game.input1#/#game.qcm#", 700), tap())));
        find(a, EditText.class, "Nom").setText("Paris ");
        find(a, EditText.class, "Ville").setText("LYON");
        // A zero-length drag at virtual point (375, 550) falls inside the ok display, which spans
        // 500 to 599. That display is the third, yet game.qcm is expected to read 1, so zones are
        // counted after the input fields.
        drag(a, 375, 550, 375, 550);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("paris/lyon/1"));
        // Once the zone is tapped, the field is gone.
        assertEquals(null, find(a, EditText.class, "Nom"));
    }
}
