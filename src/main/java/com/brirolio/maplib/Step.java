/*
 * Wraps one step of a sequence. The JSON "Type" decides whether its payload is a Display, Action,
 * Test or Update, built from the optional "Object" or with defaults, and run() casts the payload
 * back to that type and calls its run. The optional "Etiquette" label lets Sequence.numetiq find
 * the step.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class Step {
    final static int STEP_DISPLAY = 0;
    final static int STEP_ACTION = 1;
    final static int STEP_TEST = 2;
    final static int STEP_UPDATE = 3;

    private int type;
    private String etiq;
    private Object object;
    private Game game;

    // constructeur
    public Step (Game g, JSONObject js) {
        game = g;
        if (js == null) return;
        try {
            type = js.getInt("Type");
            if (js.has("Etiquette")) etiq = js.getString("Etiquette");
            // An unknown type, or a missing "Type" that throws before this point, leaves object
            // null, so run() does nothing.
            switch(type) {
                case STEP_DISPLAY :
                    if (js.has("Object")) object = new Display(game, js.getJSONObject("Object"));
                    else object = new Display(game);
                    break;
                case STEP_ACTION :
                    if (js.has("Object"))object = new Action(game, js.getJSONObject("Object"));
                    else object = new Action(game);
                    break;
                case STEP_TEST:
                    if (js.has("Object"))object = new Test(js.getJSONObject("Object"));
                    else object = new Test();
                    break;
                case STEP_UPDATE:
                    if (js.has("Object"))object = new Update(js.getJSONObject("Object"));
                    else object = new Update();
                    break;
            }
        } catch (JSONException j) {}
    }

    public String getetiq() {
        return etiq;
    }

    public void run(Game g) {
        if (object == null) {
            return;
        }
        switch(type) {
            case STEP_DISPLAY:
                ((Display)object).run(g);
                break;
            case STEP_ACTION:
                ((Action)object).run(g);
                break;
            case STEP_TEST:
                ((Test)object).run(g);
                break;
            case STEP_UPDATE:
                ((Update)object).run(g);
                break;
        }
    }
}
