package com.brirolio.maplib;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

// une couche du jeu : son FrameLayout, son rectangle virtuel et sa couleur de fond
public class GameFL {
    public FrameLayout fl;
    public GameRect grect;
    private int color = 0;

    public GameFL(FrameLayout f, GameRect r) {
        fl = f;
        grect = r;
    }

    public void setcolor(int c) {   // 0 : transparent
        color = c;
        fl.setBackgroundColor(c);
    }

    public int getcolor() { return color; }

    public void addview(View v) {
        if (v != null) fl.addView(v);
    }

    // lâche les images des vues filles
    public void freeimage() {
        for (int i = 0; i < fl.getChildCount(); i++)
            if (fl.getChildAt(i) instanceof ImageView) ((ImageView) fl.getChildAt(i)).setImageDrawable(null);
    }
}
