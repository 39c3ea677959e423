package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

// le JSON <pref> d'un GPX ; les clés sont les noms des champs, les clés inconnues (Logo...) sont gardées
public class GPXpref {
    public String navcolor = null;
    public String accroche = "";
    public String textcolor = "#FFFFFFFF";
    public String filesdir = null;
    public String[] languages = null;
    public int modecarte = 0;
    public ArrayList<Filtre> filtres = new ArrayList<>();
    public int[] selected = null;
    private JSONObject json = new JSONObject();

    public void initjsonpref(String s) {
        JSONObject j = Misc.openjson(s);
        if (j == null) return;
        JSONArray f = (JSONArray) j.remove("filtres"), lg = (JSONArray) j.remove("languages"), sl = (JSONArray) j.remove("selected");
        Misc.mapjsontoobject(j, this);
        json = j;
        filtres = new ArrayList<>();
        try {
            if (f != null) for (int i = 0; i < f.length(); i++) {
                Filtre ft = new Filtre();
                ft.title = f.getJSONObject(i).getString("title");
                JSONArray it = f.getJSONObject(i).getJSONArray("items");
                for (int k = 0; k < it.length(); k++) ft.items.add(it.getString(k));
                filtres.add(ft);
            }
            if (lg != null && lg.length() > 0) {
                languages = new String[lg.length()];
                for (int i = 0; i < lg.length(); i++) languages[i] = lg.getString(i);
                Misc.setlanguage(languages);
            }
            if (sl != null) {
                selected = new int[sl.length()];
                for (int i = 0; i < sl.length(); i++) selected[i] = sl.getInt(i);
            }
        } catch (JSONException e) {}
    }

    public String createjsonpref() {
        try {
            json.put("navcolor", navcolor);
            json.put("accroche", accroche);
            json.put("textcolor", textcolor);
            json.put("filesdir", filesdir);
            json.put("modecarte", modecarte);
            json.put("languages", languages == null ? null : new JSONArray(Arrays.asList(languages)));
            JSONArray f = new JSONArray();
            for (Filtre ft : filtres) f.put(new JSONObject().put("title", ft.title).put("items", new JSONArray(ft.items)));
            json.put("filtres", f);
            JSONArray sl = null;
            if (selected != null) { sl = new JSONArray(); for (int v : selected) sl.put(v); }
            json.put("selected", sl);
        } catch (JSONException e) {}
        return json.toString();
    }

    public boolean haslng(String code) {
        if (languages == null) return false;
        for (String l : languages) if (l.equalsIgnoreCase(code)) return true;
        return false;
    }
}
