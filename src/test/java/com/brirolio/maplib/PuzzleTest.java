/*
 * Checks the puzzle action on a six-colour picture. Each tile is found by the colour at its centre
 * and dragged to its own cell, one cell after another, until the game shows its next text. A
 * second test checks that a missing picture skips the puzzle.
 */
package com.brirolio.maplib;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.gpx2.MainActivity;
import com.brirolio.gpx2.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The puzzle: shuffled tiles swapped by drags, the game going on once each tile is in its place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest extends GameCase {

    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

    /** A 3 x 2 picture of six colours. */
    static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Pixel (x, y) gets COLORS[(y / 100) * 3 + x / 100], so (150, 120) gives cell 1 * 3 + 1 =
        // 4, the middle of the second row.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) b.setPixel(x, y, COLORS[(y / 100) * 3 + x / 100]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void draggingEachTileToItsPlaceSolvesThePuzzle() throws Exception {
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(5, null, disp(1, "image.png", 75, 200, 674, 599), disp(2, "3x2")), text("resolu", 700), tap())), "image.png", picture());
        // The board spans 600 units, from 75 to 674, in three columns, so size is one tile's width
        // in pixels; left and top are the board's corner in pixels.
        int size = GameRect.adapt(600) / 3, left = GameRect.adapt(75), top = GameRect.adapt(200), moves = 0;
        for (int cell = 0; cell < 6; cell++) {
            for (View v : Screen.visible(a)) {
                if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) continue;
                Bitmap tile = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                // A tile is picked out by its width and its centre colour, which differs from cell
                // to cell.
                if (tile.getWidth() != size || tile.getPixel(size / 2, tile.getHeight() / 2) != COLORS[cell]) continue;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                // The tile's current cell comes from its margins. A top margin of one tile height
                // and a left margin of two tile widths give 1 * 3 + 2 = 5.
                int from = (lp.topMargin - top) / tile.getHeight() * 3 + (lp.leftMargin - left) / size;
                // A tile already in place is skipped, except cell 5 when no move has been made.
                // That way a board shuffled into order still gets one drag.
                if (from == cell && (cell < 5 || moves > 0)) continue;
                // The solved text must not show before any drag.
                assertTrue(Screen.texts(a), !Screen.texts(a).contains("resolu"));
                // The drag goes from the centre of cell from to the centre of cell cell, in
                // virtual units; cell 4's centre is (75 + 200 + 100, 200 + 200 + 100) = (375,
                // 500).
                drag(a, 75 + 200 * (from % 3) + 100, 200 + 200 * (from / 3) + 100, 75 + 200 * (cell % 3) + 100, 200 + 200 * (cell / 3) + 100);
                moves++;
                break;
            }
        }
        assertTrue(moves > 0);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("resolu"));
    }

    @Test
    public void aPuzzleWhosePictureIsMissingIsPassedOver() throws Exception {
        // absente.png is not among the course files, and the next text is expected on screen at
        // once, with no drag.
        MainActivity a = play(game(new String[]{}, seq("jeu", true,
                action(5, null, disp(1, "absente.png", 75, 200, 674, 599), disp(2, "3x2")), text("suite", 700), tap())));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("suite"));
    }
}
