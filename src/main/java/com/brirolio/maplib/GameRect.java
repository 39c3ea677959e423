package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

// rectangle en unités virtuelles du jeu, bornes incluses
public class GameRect {
    public static float ratio = 1;  // pixels par unité virtuelle
    public int left = 0, top = 0, right = 0, bottom = 0;

    public GameRect() {}

    public GameRect(int x, int y, int l, int h) {
        left = x; top = y; right = x + l - 1; bottom = y + h - 1;
    }

    // "Rect" d'un Display : {"Left":..,"Top":..,"Right":..,"Bottom":..}
    public GameRect(JSONObject j) throws JSONException {
        left = j.getInt("Left");
        top = j.getInt("Top");
        right = j.getInt("Right");
        bottom = j.getInt("Bottom");
    }

    public int largeur() { return right - left + 1; }

    public int hauteur() { return bottom - top + 1; }

    public static int adapt(int v) { return Math.round(v * ratio); }

    public static int norme(int px) { return Math.round(px / ratio); }

    // ajuste ce rectangle (en pixels d'image ou de vidéo) dans le cadre g, proportions gardées, centré, fois n/d
    public void scale(int n, int d, GameFL g) {
        int gl = g.grect.largeur(), gh = g.grect.hauteur(), l, h;
        if ((long) largeur() * gh > (long) hauteur() * gl) { l = gl; h = hauteur() * gl / largeur(); }
        else { h = gh; l = largeur() * gh / hauteur(); }
        l = l * n / d; h = h * n / d;
        left = (gl - l) / 2; top = (gh - h) / 2;
        right = left + l - 1; bottom = top + h - 1;
    }
}
