package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import org.json.JSONException;
import org.json.JSONObject;

// classe enfant class Test
public class TestBase
{
    static final int OPE_EQUAL=0; // '='
    static final int OPE_NOTEQUAL=1; // '!='

    static final int OPE_INFEQUAL=2; // '<='
    static final int OPE_SUPEQUAL=3; // '>='
    static final int OPE_INF=4; // '<'
    static final int OPE_SUP=5; // '>'

    private String varname; // valeur d'une variable a comparer a la suite
    private int ope; // operation entre valeur variable et value
    private boolean opevalue; // la valeur sur le deuxieme a comparer : valeur ou variable

    private String valuestr;

    /**
     * Keys are read in order and a JSONException keeps the defaults for the fields not yet read.
     * An empty varname makes eval always true.
     */
    public TestBase(JSONObject root)
    {
        varname = "";
        ope = 0; // valeur initiale
        opevalue = true; // valeur initiale
        valuestr = "";

        if (root==null)
            return;
        try
        {
            varname = root.getString("Varname");
            ope = root.getInt("Ope");
            opevalue = root.getBoolean("Opevalue");
            valuestr = root.getString("Valuestr");
        }
        catch (JSONException e)
        {
        }
    }
    public String getvarname()
    {
        return (varname);
    }
    public boolean eval(Game game)
    {
        // An ope outside 0..5 leaves ret false.
        boolean ret = false; // operation inconnue : faux
        if (varname.isEmpty())
            return (true);
        // A timer variable that is paused always fails the test, whatever the operator.
        if (game.isvartimerpaused(varname)) // si c'est une var du genre varname timer pausee on ne la teste pas
            return (false);
            // si le timer est 'active' il n'est pas passe dans le if
        String varnamevalue = game.givevarvalue(varname);
        String valuevalue;
        // When opevalue is true, valuestr is the literal to compare; when false, it is the name of
        // a variable whose value is compared.
        if (opevalue)
            valuevalue = valuestr;
        else
            valuevalue = game.givevarvalue(valuestr);
        // The comparison is numeric only when both sides parse as integers. Otherwise compareTo
        // orders the text, so "10" > "9" numerically but "10" < "9a" as text.
        if (Misc.isinteger(varnamevalue) && Misc.isinteger(valuevalue))
        {
            int ivarnamevalue = Integer.valueOf(varnamevalue);
            int ivaluevalue = Integer.valueOf(valuevalue);
            switch (ope)
            {
                case OPE_EQUAL:
                    ret = (ivarnamevalue == ivaluevalue);
                    break;
                case OPE_NOTEQUAL:
                    ret = (ivarnamevalue != ivaluevalue);
                    break;
                case OPE_SUPEQUAL:
                    ret = (ivarnamevalue >= ivaluevalue);
                    break;
                case OPE_SUP:
                    ret = (ivarnamevalue > ivaluevalue);
                    break;
                case OPE_INFEQUAL:
                    ret = (ivarnamevalue <= ivaluevalue);
                    break;
                case OPE_INF:
                    ret = (ivarnamevalue < ivaluevalue);
                    break;
            }
        }
        else
            switch (ope)
            {
                case OPE_EQUAL:
                    ret = (varnamevalue.compareTo(valuevalue)==0);
                    break;
                case OPE_NOTEQUAL:
                    ret = (varnamevalue.compareTo(valuevalue)!=0);
                    break;
                case OPE_SUPEQUAL:
                    // verifier le bon  fonctionnement si != nombre
                    ret = (varnamevalue.compareTo(valuevalue)>=0);
                    break;
                case OPE_SUP:
                    // verifier le bon  fonctionnement si != nombre
                    ret = (varnamevalue.compareTo(valuevalue)>0);
                    break;
                case OPE_INFEQUAL:
                    // verifier le bon  fonctionnement si != nombre
                    ret = (varnamevalue.compareTo(valuevalue)<=0);
                    break;
                case OPE_INF:
                    // verifier le bon  fonctionnement si != nombre
                    ret = (varnamevalue.compareTo(valuevalue)<0);
                    break;
            }
        return (ret);
    }
}
