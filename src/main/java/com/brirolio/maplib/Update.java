package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

// classe Update : modification d'une variable
// MUL=multiplication, SUB=substraction, ADD=concatenation ou addition, DIV=division, MOD=modulo

public class Update
{
    static final int VAR_VALUE=1; // assignation, egalise la variable de valeur a value ou a la variable
    static final int VAR_ADD=16; // concatenation ou addition
    static final int VAR_SUB=32; // substraction, s'il s'agit de variables texte, il s'agit de supprimer (value>0), ou racourcir (value<0) le texte de value caracteres
    static final int VAR_MUL=64;
    static final int VAR_DIV=128;
    static final int VAR_MOD=256; // modulo

    /**
     * If the low 4 bits equal VAR_VALUE, the operand is valuestr itself; otherwise it is the value
     * of the variable that valuestr names. Type 17 adds the literal, while 16 adds that variable's
     * value.
     */
    private int type; // bits 0-3 : VAR_VALUE ou variable, bits 4-11 : VAR_ADD... VAR_MOD
    private String name; // nom de la variable, eventuellement avec indice entre crochets
    private String valuestr; // valeurt a donner

    private Update next;

    public Update()
    {
        type = VAR_VALUE;
        name = "" ;
        valuestr = "";
    }
    public Update(JSONObject root)
    {
        type = VAR_VALUE;
        name = "" ;
        valuestr = "";
        if (root==null)
            return;

        try {
            type = root.getInt("Type");
            name = root.getString("Name");
            valuestr = root.getString("Value");
            if (root.has("Next"))
                next = new Update(root.getJSONObject("Next"));
        }
        catch (JSONException e)
        {
        }
    }
    public void run(Game game)
    {
        if ((type & 15) == VAR_VALUE)
            game.affectvar(name, (type & 0xFF0), valuestr);
        else
            game.affectvar(name, (type & 0xFF0), game.givevarvalue(valuestr));
        // A chained update runs next; goon is called once, after the last one, whatever affectvar did.
        if (next != null)
            next.run(game);
        else
            game.goon(null);
    }
}
