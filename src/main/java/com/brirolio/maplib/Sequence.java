/*
 * Holds a named list of Steps parsed from JSON, along with a first-sequence flag and optional
 * variable initialisers that mark it as a procedure. The step number lives in the game's current
 * task: run() executes that step, and goon() advances it and ends the sequence through g.endseq()
 * once it passes the last step.
 */
package com.brirolio.maplib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sequence {
    private String name;
    private Game game;
    private boolean first = false;
    private String comment;
    public Step[] steps;
    public InitVarSeq [] initvarseqs;
    // constructeur
    public Sequence (Game g, JSONObject js) {
        game = g;
        if (js == null) return;
        try {
            name = js.getString("Name");
            if (js.has("First")) first = js.getBoolean("First");
            if (js.has("Comment")) comment = js.getString("Comment");
            if (js.has("Steps")) {
                JSONArray jst = js.getJSONArray("Steps");
                steps = new Step[jst.length()];
                for (int i = 0; i < steps.length; i++) {
                    steps[i] = new Step(game, jst.getJSONObject(i));
                }
            }
            if (js.has("Initvarseqs")) {
                JSONArray jst = js.getJSONArray("Initvarseqs");
                initvarseqs = new InitVarSeq[jst.length()];
                for (int i = 0; i < initvarseqs.length; i++) {
                    initvarseqs[i] = new InitVarSeq(jst.getJSONObject(i));
                }
            }
        } catch (JSONException e) {}
    }
    public String getname() { return name;}
    public boolean isfirst() {return first;}
    public boolean isprocedure() {
        if (initvarseqs == null) return false;
        return initvarseqs.length > 0;
    }
    // renvoie 0 si non trouvé
    public int numetiq(String etiq) {
        if (etiq == null) return 0; // pas d'étiquette
        if (steps == null) return 0;
        for (int i = 0; i < steps.length; i++) {
            if (etiq.equals(steps[i].getetiq())) return i;
        }
        return 0;
    }
    public void goon(Game g) {
        g.currenttask.incstep();
        // The step counter is incremented before the bounds check, so moving past the last step
        // ends the sequence instead of running anything.
        if (g.currenttask.getstep() >= steps.length) {g.endseq(); return;}
        run(g);
    }
    public void run(Game g) {
        if (steps == null) return;
        steps[g.currenttask.getstep()].run(g);
    }
}
