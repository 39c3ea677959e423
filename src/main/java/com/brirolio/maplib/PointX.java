package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

// le JSON d'un POI enrichi, gardé dans cmt en "##"+Base64
public class PointX {
    public String photo = null, photo2 = null, photo3 = null;  // photo : aussi un pdf ou un lien http
    public String sound = null;
    public String filters = null;   // "filtre#valeur#..."
    public boolean ttsok = false;

    public PointX() {}

    public PointX(JSONObject j) {
        if (j == null) return;
        photo = j.optString("Photo", null);
        photo2 = j.optString("Photo2", null);
        photo3 = j.optString("Photo3", null);
        sound = j.optString("Sound", null);
        filters = j.optString("Filters", null);
        ttsok = j.optBoolean("Tts", false);
    }

    private static boolean vide(String s) { return s == null || s.isEmpty(); }

    public boolean hassound() { return !vide(sound); }

    public boolean ispdf() { return photo != null && photo.endsWith(".pdf"); }

    public boolean ishttp() { return photo != null && photo.startsWith("http"); }

    public boolean isempty() {
        return vide(photo) && vide(photo2) && vide(photo3) && vide(sound) && vide(filters) && !ttsok;
    }

    public JSONObject createjson() {
        JSONObject j = new JSONObject();
        try {
            j.put("Photo", photo).put("Photo2", photo2).put("Photo3", photo3).put("Sound", sound).put("Filters", filters);
            if (ttsok) j.put("Tts", true);
        } catch (JSONException e) {}
        return j;
    }
}
