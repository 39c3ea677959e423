package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import org.json.JSONObject;

// style de texte d'un Display : {"Font":..,"Size":..,"Color":"#AARRGGBB","Backcolor":"#AARRGGBB","Style":..}
public class GameText {
    private static final int BOLD = 1, ITALIC = 2, UNDER = 4, BUTTON = 8, CENTER = 16;  // bits de Style

    public int color = 0, backcolor = 0;
    public float fontsize = 0;      // en unités virtuelles
    private String font = "";       // fichier de police ou "Montserrat-..."
    private int style = 0;

    public GameText() {}

    public GameText(JSONObject j) {
        font = j.optString("Font", "");
        fontsize = (float) j.optDouble("Size", 15);
        color = Misc.parsecolor(j.optString("Color", "#FFF0F0F0"));
        backcolor = Misc.parsecolor(j.optString("Backcolor", ""));
        style = j.optInt("Style", 0);
    }

    public String getfontname() { return font; }

    public boolean isfontbold() { return (style & BOLD) != 0; }

    public boolean isfontitalic() { return (style & ITALIC) != 0; }

    public boolean isfontunder() { return (style & UNDER) != 0; }

    public boolean isfontbutton() { return (style & BUTTON) != 0; }

    public boolean isfontcenter() { return (style & CENTER) != 0; }
}
