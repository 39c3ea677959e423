/*
 * Cuts a bitmap into a grid of PUZZLEWIDTH by PUZZLEHEIGHT ImageView tiles, shows them in shuffled
 * cells over the display's game rectangle, and lets the player swap tiles by dragging until each
 * tile sits in its own cell. The constructor reads the difficulty and the image, then computes the
 * tile size and the shuffle. init() then builds the tiles and a touch view over them. Touch events
 * go through eventTouch to puzzbegin, puzzdrag and puzzdrop, which share memoview, indexdeb,
 * xdeb/ydeb and the index array. When the image cannot be loaded, or once the puzzle is solved,
 * control returns to the game through g.goon(memotask).
 */
package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;

import java.util.Random;

// gestion d'un puzzle par permutation de tuiles
public class Puzzle {
    private final Game g;
    private final Display disp;
    private final Task memotask;
    private View memoview; // sauve la view en cours de déplacement
    private View touchview; // sert à capturer les touchescreen

    private int decalx;
    private int decaly;
    /**
     * index[n] is the grid cell where tile n (the piece cut from cell n of the image) is currently
     * shown, so the puzzle is solved when index[i] == i for every i.
     */
    private int[] index;
    private int indexdeb; // index de la tuile en cours de déplacement

    private ImageView[] ivp;
    private int PUZZLEHEIGHT = 2;
    private int PUZZLEWIDTH = 4;
    private int hpuzzle = 0;
    private int lpuzzle = 0;
    private Bitmap imgbitmap = null;
    float xdeb;
    float ydeb;

    public Puzzle(Game lg, Task ltask, Display ldisp, String dif) {
        g = lg; disp = ldisp; memotask = ltask;
        // The order matters: getDificulty must set the grid size before getFileSize divides by it
        // and before getRandomIndex sizes the permutation. If the image fails to load, getFile has
        // already called g.goon and imgbitmap stays null, so init() does nothing.
        memoview = null; getDificulty(dif); getFile(); getFileSize(); getRandomIndex();
        ivp = new ImageView[PUZZLEWIDTH * PUZZLEHEIGHT];
    }
    public void init() {
        if (imgbitmap == null) return;
        loadPuzzle();
    }
    private void releasepuzzle() {
        ivp = new ImageView[PUZZLEWIDTH * PUZZLEHEIGHT];
    }
    /**
     * After variable substitution dif has the form "WxH", so "3x4" gives 3 columns and 4 rows.
     * With no 'x', or with 'x' in first position, the default 4x2 is kept, and non-numeric parts
     * throw NumberFormatException.
     */
    private void getDificulty(String dif) {
        if (dif == null) return;
        String DIF = (String) (g.replacevarbyvalue(dif, false)).get(0);
        int darg = DIF.indexOf('x');
        if (darg <= 0) return;
        PUZZLEWIDTH = Integer.parseInt(DIF.substring(0, darg));
        PUZZLEHEIGHT = Integer.parseInt(DIF.substring(darg + 1));
    }
    private void getFile() {
        String filename = (String) (g.replacevarbyvalue(disp.text0, false)).get(0);
        Bitmap bmp = Misc.loadbitmap(Misc.givefile(filename));
        if (bmp == null) {g.goon(memotask); return;}

        // adapter aux dimensions
        bmp = Bitmap.createScaledBitmap(bmp, GameRect.adapt(disp.gamerect.largeur()),GameRect.adapt(disp.gamerect.hauteur()), false);
        if (bmp == null) {g.goon(memotask); return;}
        imgbitmap = bmp;
    }
    private void getFileSize() {
        if (imgbitmap == null) return;
        int lfull = imgbitmap.getWidth();
        int hfull = imgbitmap.getHeight();
        // Integer division: a 1001-pixel-wide image split into 4 columns gives 250-pixel tiles and
        // leaves the last pixel column unused.
        lpuzzle = lfull / PUZZLEWIDTH;
        hpuzzle = hfull / PUZZLEHEIGHT;
    }
    /**
     * Builds a random permutation by rejection: each draw is kept only if it is not already in
     * index[0..n), so every cell appears exactly once, and draws get slower as the array fills.
     */
    private void getRandomIndex() {
        index = new int[PUZZLEWIDTH * PUZZLEHEIGHT];
        Random r = new Random();
        int n = 0;
        while (true) {
            int np = r.nextInt(PUZZLEWIDTH * PUZZLEHEIGHT);
            // voir si déjà pris
            int i;
            for (i = 0; i < n; i++) if (index[i] == np) break;
            // si pas trouvé on le prend
            if (i >= n) index[n++] = np;
            // si n = à la taille on sort
            if (n == PUZZLEWIDTH * PUZZLEHEIGHT) break;
        }
    }
    private ImageView setLayoutParams(int n) {
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.width = lpuzzle;
        vp.height = hpuzzle;
        // Converts a cell number to a column and row. With width 4, cell 6 gives column 2 and row
        // 1, so the tile is placed at left + 2*lpuzzle, top + 1*hpuzzle.
        int cp = index[n] % PUZZLEWIDTH;
        int lp = index[n] / PUZZLEWIDTH;
        vp.setMargins(GameRect.adapt(disp.gamerect.left) + cp * lpuzzle, GameRect.adapt(disp.gamerect.top) + lp * hpuzzle,0,0);
        ivp[n].setLayoutParams(vp);
        return ivp[n];
    }
    private void loadPuzzle() {
        for (int i =0; i < PUZZLEWIDTH; i++) {
            for (int j = 0; j < PUZZLEHEIGHT; j++) {
                // puzzle
                ivp[j * PUZZLEWIDTH + i] = new ImageView(GPX.activity);
                ivp[j * PUZZLEWIDTH + i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Tile j*W+i is cut from column i, row j of the image, so its home cell equals its
                // own array index.
                ivp[j * PUZZLEWIDTH + i].setImageBitmap(Bitmap.createBitmap(imgbitmap, i * lpuzzle, j * hpuzzle, lpuzzle, hpuzzle));
                ivp[j * PUZZLEWIDTH + i] = setLayoutParams(j * PUZZLEWIDTH + i);
                // ajout à la vue
                Game.givecurrentflrun().fl.addView(ivp[j * PUZZLEWIDTH + i]);
            }
        }

        decalx = GameRect.adapt(disp.gamerect.left);
        decaly = GameRect.adapt(disp.gamerect.top);

        // un view 'touchview' au-dessus du bitmap pour capturer les touch events
        touchview = MiscView.initv(new MiscRect(decalx, decaly, PUZZLEWIDTH * lpuzzle, PUZZLEHEIGHT * hpuzzle));
        touchview.setOnTouchListener (eventTouch());
        Game.givecurrentflrun().fl.addView(touchview);
    }


    private View.OnTouchListener eventTouch() {
        return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // bouton enfoncé
                    puzzbegin(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP: // bouton up
                    puzzdrop(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE: // déplacement
                    puzzdrag(event.getX(), event.getY());
                    break;
            }
            // Returning true for ACTION_DOWN is what makes the MOVE and UP events of the same
            // gesture arrive here.
            return true; // The listener has consumed the event
        };
    }
    private void puzzbegin (float x, float y) {
        if (memoview != null) return; // pas deux déplacements à la fois

        // search the tile when pick
        int cp = (int) Math.floor(x / lpuzzle);
        int lp = (int) Math.floor(y / hpuzzle);

        // Turns the touched column and row into a cell number, then the loop turns it into the
        // tile shown there. For example, a touch in cell 5 with index[2] == 5 gives indexdeb 2.
        indexdeb = lp * PUZZLEWIDTH  + cp;

        // tuile placée à cette position
        int i; for (i = 0; i < index.length; i++) if (index[i] == indexdeb) {indexdeb = i; break;}
        // A raised Z draws the dragged tile above its neighbours until puzzdrop resets it.
        memoview = ivp[indexdeb]; memoview.setZ(1.0f); xdeb = x; ydeb = y;
    }
    private void puzzdrag(float x, float y) {
        if (memoview == null) return; // au cas où
        FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) memoview.getLayoutParams();
        // The margins move by the finger's change since the previous event, and xdeb/ydeb are then
        // updated, so the tile follows the finger step by step.
        vp.leftMargin = (int)(vp.leftMargin + (x - xdeb));
        vp.topMargin = (int)(vp.topMargin + (y - ydeb));
        memoview.setLayoutParams(vp);
        xdeb = x; ydeb = y;
    }
    private void puzzdrop(float x, float y) {
        if (memoview == null) return; // au cas où
        memoview.setZ(0.0f);
        // The target cell comes from where the finger is lifted, not from where the tile's corner
        // lies.
        int cp = (int) Math.floor(x / lpuzzle);
        int lp = (int) Math.floor(y / hpuzzle);
        // Si hors du puzzle, la tuile reprend sa place
        if ((cp < 0) || (lp < 0) || (cp >= PUZZLEWIDTH) || (lp >= PUZZLEHEIGHT)) {
            FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) memoview.getLayoutParams();
            // Dropped outside the grid: the tile goes back to the cell it occupied before the
            // drag, and index is left unchanged.
            vp.leftMargin = decalx + (index[indexdeb] % PUZZLEWIDTH) * lpuzzle;
            vp.topMargin = decaly + (index[indexdeb] / PUZZLEWIDTH) * hpuzzle;
            memoview.setLayoutParams(vp);
            memoview = null;
            return;
        }

        // index de la tuile depot
        int indexfin = lp * PUZZLEWIDTH  + cp;

        // tuile placée à cette position
        int i; for (i = 0; i < index.length; i++) if (index[i] == indexfin) {indexfin = i; break;}

        // mise en place
        ImageView iv = ivp[indexfin];
        // The dragged tile moves to the target cell and the target tile moves to the dragged
        // tile's old cell, then the two index entries are swapped to match.
        FrameLayout.LayoutParams vp = (FrameLayout.LayoutParams) memoview.getLayoutParams();
        vp.leftMargin = decalx + (index[indexfin] % PUZZLEWIDTH) * lpuzzle;
        vp.topMargin = decaly + (index[indexfin] / PUZZLEWIDTH) * hpuzzle;
        memoview.setLayoutParams(vp);
        vp = (FrameLayout.LayoutParams) iv.getLayoutParams();
        vp.leftMargin = decalx + (index[indexdeb] % PUZZLEWIDTH) * lpuzzle;
        vp.topMargin = decaly + (index[indexdeb] / PUZZLEWIDTH) * hpuzzle;
        iv.setLayoutParams(vp);
        int n = index[indexfin]; index[indexfin] = index[indexdeb]; index[indexdeb] = n;
        memoview = null;

        // vérifier le puzzle
        for (i = 0; i < index.length; i++) if (index[i] != i) return;

        // si FINI
        releasepuzzle();
        g.goon(memotask);
    }
}
