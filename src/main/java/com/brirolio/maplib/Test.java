package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// classe generique Test
public class Test
{
    static final int LOGI_OU = 1;
    static final int LOGI_ET = 2;

    public TestBase tb; // Test de base
    public String branch; // nom de la sequence a brancher, null si absent
    private int opelogique; // operation logique entre cette condition et le prochain du meme niveau

    private Test next; // prochain test separe du precedent par opelogique : cet enchainement peut etre une facon d'instaurer un 'ou' ou un 'et' entre tests

    public InitVarSeq[] initvartest; // valeurs a affecter aux variables de la procedure a brancher

    public Test()
    {
        opelogique = 0;
    }

    /**
     * Fields are read in order and any JSONException stops the rest. A missing "Tb" leaves tb
     * null, so eval returns false.
     */
    public Test(JSONObject root)
    {
        opelogique = 0; // valeur initiale
        if (root==null)
            return;
        try {
            tb = new TestBase(root.getJSONObject("Tb"));
            if (root.has("Branchement"))
                branch = root.getString("Branchement");
            if (root.has("Opelogique"))
            {
                opelogique = root.getInt("Opelogique");
                // "Next" is read only when "Opelogique" is present. Chains nest to the right, so A
                // OR B AND C evaluates as A || (B && C).
                next = new Test(root.getJSONObject("Next"));
            }
            if (root.has("Initvartest"))
            {
                JSONArray arrinitvartest = root.getJSONArray("Initvartest");
                initvartest = new InitVarSeq[arrinitvartest.length()];
                for (int i=0; i<initvartest.length; i++)
                    initvartest[i] = new InitVarSeq(arrinitvartest.getJSONObject(i));
            }
        }
        catch (JSONException e)
        {
        }
    }

    public boolean eval(Game game)
    {
        boolean ret=false;
        if (tb != null) {
            ret = tb.eval(game);
            if (next==null)
                return (ret);
            // The rest of the chain is always evaluated, with no short-circuit. An opelogique
            // other than 1 or 2 keeps only this test's result.
            boolean ret1 = next.eval(game);
            switch (opelogique)
            {
                case LOGI_OU:
                    ret = ret || ret1;
                    break;
                case LOGI_ET:
                    ret = ret && ret1;
                    break;
            }
        }
        return (ret);
    }
    /**
     * For "#BranchSequence", eval is not called. The target sequence is the value of the variable
     * named in tb, and an empty name or value just continues.
     */
    public void run(Game game)
    {
        // tester le #BranchSequence a cause du getvarname eventuel
        if ("#BranchSequence".equals(branch))
        {
            if ((tb!=null) && (!tb.getvarname().isEmpty()) &&
                    (!game.givevarvalue(tb.getvarname()).isEmpty()))
                game.gobranch(game.givevarvalue(tb.getvarname()), true);
            else
                game.goon(null);
        }
        else
            if (eval(game))
            {
                if (branch != null)
                {
                    Sequence seq = game.findsequence(branch);
                    if ((seq != null) && (seq.isprocedure()) && (initvartest != null))
                    {
                        // Assigns only as many values as both initvartest and the procedure's
                        // initvarseqs hold; extra entries on either side are ignored.
                        for (int i = 0; (i < initvartest.length) && (seq.initvarseqs.length > i); i++) {
                            // on est passe par afectvar qui est generique
                            game.affectvar(initvartest[i].namevar, 0, Misc.getlanguage(initvartest[i].value, null));
                        }
                        // This is cleared before gobranch so the branch does not pick up an
                        // earlier branchotherwise.
                        Game.setafterproc(""); // branchement demandee ne doit pas etre influence eventuellement par un branchotherwise precedent
                        game.gobranch(branch, true); // apres avoir affecte les variables de la procedure
                    }
                    else
                        game.gobranch(branch, true);
                }
                else
                    game.goon(null);
            }
            else
                game.goon(null);
    }
}
