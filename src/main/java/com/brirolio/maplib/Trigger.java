package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

// class trigger, cad class gestion des declencheurs
public class Trigger
{
    static final int TRIG_CANCEL=1;
    static final int TRIG_CONTINUE=2;

    private String name; // nom du trigger
    private int action;
    private String actionname;
    private boolean onlyone;
    private Test test;

    private boolean rundone; // run deja effectue

    /**
     * Clears rundone so that an onlyone trigger can fire again.
     */
    public void initrun()
    {
        rundone=false;
    }
    public Trigger(JSONObject root)
    {
        name = "";
        action = TRIG_CANCEL;
        test = new Test(); // valeur initiale
        onlyone = false; // valeur initiale

        if (root==null)
            return;

        try
        {
            name = root.getString("Name");
            action = root.getInt("Action");
            if (root.has("Actionname"))
                actionname = root.getString("Actionname");
            onlyone = root.getBoolean("Onlyone");
            test = new Test(root.getJSONObject("Test"));
        }
        catch (JSONException e)
        {
        }
    }
    public void run(Game game)
    {
        // rundone is set only when the test passes, so an onlyone trigger fires on its first true
        // evaluation, not on its first call.
        if (onlyone && rundone)
            return; // n'executer qu'une fois
        if (test==null)
            return;
        if (!test.eval(game))
            return;
        rundone=true;
        // With no actionname, nothing branches but rundone is still set. Any action other than
        // TRIG_CANCEL passes true to gobranch.
        if (actionname!=null)
            if (action == TRIG_CANCEL)
                game.gobranch(actionname, false);
            else // TRIG_CONTINUE
                game.gobranch(actionname, true);
        // ne pas ajouter ici de goon, getready ou loopon : normalement il sont presents dans le branchement
    }
}
