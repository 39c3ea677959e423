/*
 * Var holds one named game variable loaded from JSON, keeping its value as a string or, for timer
 * variables, handing timing to a Timer. Static helpers split a reference like name[index] into
 * name and index, read an indexed element from a JSON array, a JSON object or plain text, and
 * compute results for the Update operation codes. Instance methods read and write the value, and a
 * write through an index rebuilds the stored JSON or text. The timer field is only created in
 * initrun, so timer reads and writes depend on initrun having run first.
 */
package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// classe generique Var
public class Var
{
    static final int VAR_STRING = 1; // definition generale
    static final int VAR_NUMBER = 2;
    static final int VAR_TIMER = 3;

    private int type;

    private String name;
    private String valuestr;
    private Timer timer; // si type==VAR_TIMER

    /**
     * Returns the part before the first '[': "tab[3]" gives "tab", and a name without '[' is
     * returned whole.
     */
    public static String givevarname( String varname)
    {
        String varname1;
        if (varname.indexOf("[")<0)
            varname1 = varname;
        else
            varname1 = varname.substring(0,varname.indexOf("["));
        return (varname1);
    }
    /**
     * Takes the text between the first '[' and the last character, which assumes the reference
     * ends with ']': "tab[3]" gives "3". No '[' yields an empty index.
     */
    public static String givevarindice( String varname)
    {
        String varindice;
        if (varname.indexOf("[")<0)
            varindice = "";
        else
            varindice = varname.substring(varname.indexOf("[")+1, varname.length()-1);
        return (varindice);
    }
    /**
     * An empty index returns value unchanged. Otherwise the first character of value selects JSON
     * array, JSON object or plain-text handling. A parse failure, a missing element or an
     * out-of-range index returns an empty string.
     */
    public static String getindiceofvalue(Game game, String value, String indice)
    {
        JSONArray owntab;
        JSONObject ownobj;
        String key, v;
        if (indice.isEmpty())
            return (value);
        // examiner si value est tableau json, objet json ou autre
        if (value.startsWith("[")) // tabol json
        {
            try {
                owntab = new JSONArray(value);
            } catch (JSONException e) {
                return ("");
            }
            // le tableau est en valeur inmmediate
            if (Misc.isinteger(indice)) {
                // rechercher la valeur 'a value'
                Object keyvalue = owntab.opt(Integer.valueOf(indice));
                // opt returns null outside the array, so index 5 on [1,2] gives "".
                if (keyvalue == null)
                    return ("");
                return (keyvalue.toString());
            } else // traier l'indice comme une variable
            {
                // A non-numeric index is read as a variable name whose value must be an integer:
                // index i with i=1 on [7,8] gives "8".
                v = game.givevarvalue(indice);
                if (!Misc.isinteger(v))
                    return ("");
                else {
                    Object keyvalue = owntab.opt(Integer.valueOf(v));
                    if (keyvalue == null)
                        return ("");
                    return (keyvalue.toString());
                }
            }
        } else if (value.startsWith("{")) // objet json
        {
            try {
                ownobj = new JSONObject(value);
            } catch (JSONException e) {
                return ("");
            }
            // rechercher la partie 'a value'
            if (indice.startsWith("\""))
                // valeur mise
                key = indice.substring(1, indice.length() - 1);
            else {
                // valeur variable
                key = game.givevarvalue(indice);
            }
            // When the variable lookup gives an empty string, the raw index text becomes the key,
            // so obj[name] reads key "name".
            if (key.isEmpty())
                key = indice;
            Object keyvalue = ownobj.opt(key);
            if (keyvalue == null)
                return ("");
            return (keyvalue.toString());
        } else {
            // valeur integer pour recuperer une lettre
            if (Misc.isinteger(indice)) {
                // ino numero de lettre trouve en immediate
                int indiceint = Integer.valueOf(indice);
                // For plain text, an integer index picks one character: "abc" with index 1 gives
                // "b". Negative or past-end indices give "".
                if ((indiceint < 0) || (indiceint >= value.length()))
                    return ("");
                return (value.substring(indiceint, indiceint + 1));
            } else {
                // pas d'indice trouve en immediate : l'indice est une variable
                v = game.givevarvalue(indice);
                if (!Misc.isinteger(v))
                    return ("");
                int indiceint = Integer.valueOf(v);
                if ((indiceint < 0) || (indiceint >= value.length()))
                    return ("");
                return (value.substring(indiceint, indiceint + 1));
            }
        }
    }
    /**
     * MUL, DIV and MOD parse both operands with Integer.valueOf without checking them. Non-numeric
     * text throws NumberFormatException, and a zero divisor for DIV or MOD throws
     * ArithmeticException.
     */
    public static String opevalue(String value1str, int ope, String value2str)
    {
        String ret="";
        switch (ope) {
            case Update.VAR_MUL: {
                ret = "" + (Integer.valueOf(value1str) * Integer.valueOf(value2str));
                break;
            }
            case Update.VAR_DIV:
                ret = "" + (Integer.valueOf(value1str) / Integer.valueOf(value2str));
                break;
            case Update.VAR_MOD:
                ret = "" + (Integer.valueOf(value1str) % Integer.valueOf(value2str));
                break;
            case Update.VAR_ADD: {
                // Adds when both values are integers ("2","3" gives "5"); otherwise it
                // concatenates ("ab","3" gives "ab3").
                if (Misc.isinteger(value1str) && Misc.isinteger(value2str))
                    ret = "" + (Integer.valueOf(value1str) + Integer.valueOf(value2str));
                else
                    ret = value1str + value2str;
                break;
            }
            case Update.VAR_SUB: {
                // With text and a positive count, SUB removes that many characters from the end
                // ("hello","2" gives "hel"). A negative count keeps only that many final
                // characters ("hello","-2" gives "lo"), clamped at zero. When neither value is
                // numeric, the result is value2str.
                if (Misc.isinteger(value1str) && Misc.isinteger(value2str))
                    ret = "" + (Integer.valueOf(value1str) - Integer.valueOf(value2str));
                else if (Misc.isinteger(value2str)) {
                    int ivalue2 = Integer.valueOf(value2str);
                    if (ivalue2 > 0)
                        ret = value1str.substring(0, Math.max(0, value1str.length() - ivalue2));
                    else
                        ret = value1str.substring(Math.max(0, value1str.length() + ivalue2));
                }
                else
                    ret = value2str;
                break;
            }
            // VAR_VALUE and any unknown code return the second value, which is plain assignment.
            case Update.VAR_VALUE:
            default:
                ret = value2str;
                break;
        }
        return (ret);
    }

    /**
     * Clears the value. For a timer variable it also replaces the timer with a new one, paused at
     * zero.
     */
    public void initrun()
    {
        valuestr = "";
        if (type == Var.VAR_TIMER)
            timer = new Timer(); // nouveau timer a chaque reinitialisation
    }

    /**
     * The variable starts as an empty string. If a JSON key is missing, the fields read before it
     * keep their parsed values and the rest keep these defaults.
     */
    public Var(JSONObject root)
    {
        type = Var.VAR_STRING ;
        name = "";
        valuestr = "";
        if (root == null)
            return;

        try
        {
            type = root.getInt("Type");
            name = root.getString("Name");
            valuestr = root.getString("Value");
        }
        catch (JSONException e)
        {
        }
    }

    public boolean istimer()
    {
        return (type == Var.VAR_TIMER);
    }
    public boolean istimerpaused()
    {
        return ((type == Var.VAR_TIMER) && timer.ispaused());
    }

    public String getname()
    {
        return (name);
    }

    /**
     * Timer variables return whole seconds from Timer.get and ignore the index. Other variables
     * return the whole string, or one element through getindiceofvalue.
     */
    public String getvalue(Game game, String indice)
    {
        String ret;
        if (type == Var.VAR_TIMER)
            return ("" + timer.get());
        if (indice.isEmpty())
            ret = valuestr;
        else
            ret = getindiceofvalue(game, valuestr, indice);
        return (ret);
    }

    /**
     * Timers are saved with getstart. Unlike get, getstart can go below zero on a countdown, and
     * setsavevalue restores that exact start with the timer paused.
     */
    public String getsavevalue()
    {
        if (type == Var.VAR_TIMER)
            return ("" + timer.getstart());
        return (valuestr);
    }
    public void setsavevalue(String value) // pour reinitialisation de variables contenues dans une save
    {
        if (type == Var.VAR_TIMER)
            timer.setstart(Integer.valueOf(value));
        else
            valuestr = value;
    }
    /**
     * Timer display: under a minute it shows SS", under an hour MM'SS", and otherwise hours as
     * well. For example, 3725 seconds gives 1h02'05".
     */
    public String getdisplayvalue()
    {
        String ret="";
        if (type == Var.VAR_TIMER)
        {
            long valuel = timer.get();
            if (valuel < 60)
                ret = String.format("%02d", valuel) + "\"";
            else if (valuel < 3600)
                ret = String.format("%02d", (valuel / 60)) + "'" + String.format("%02d", (valuel % 60)) + "\"";
            else
                ret = (valuel / 3600) + "h" + String.format("%02d", ((valuel % 3600) / 60)) + "'" + String.format("%02d", (valuel % 60)) + "\"";
        }
        else
            ret = valuestr;
        return (ret);
    }

    public void setvalue(Game game, String indice, String value)
    {
        String key;
        JSONObject ownobj;
        JSONArray owntab;
        // Only integer text affects a timer. It goes to Timer.set, where 0 pauses, 1 and -1 resume
        // counting up or down, and any other value restarts counting from that amount.
        if (type == Var.VAR_TIMER)
        {
            if (Misc.isinteger(value))
                timer.set(Integer.valueOf(value));
            return;
        }
        if (indice.isEmpty())
        {
            valuestr = value;
            return;
        }
        // la partie numero de lettre peut etre une indication (int ou variable) ou une cle de tableau json
        // on slectionne 'a valuestr' la lettre ou le caractere si c'est un tableau ou un objet json
        // on verifie si valuestr n'est pas tableau json ou objet json d'abord
        if (valuestr.startsWith("[")) { // tabol json
            // The index is an integer literal, or a variable holding one. put replaces or extends
            // the array at that index, and the array is then serialised back into valuestr.
            try {
                owntab = new JSONArray(valuestr);
                if (Misc.isinteger(indice)) {
                    // rechercher la partie 'a valueset'
                    owntab.put(Integer.valueOf(indice), value);
                    valuestr = owntab.toString();
                    return;
                }
                // traier l'indice comme une variable
                key = game.givevarvalue(indice);
                if (Misc.isinteger(key)) {
                    owntab.put(Integer.valueOf(key), value);
                    valuestr = owntab.toString();
                    return;
                }
            }
            catch (JSONException e) {
            }
            // Reached when the index resolves to no integer or the JSON handling throws; the whole
            // variable is then overwritten by value.
            valuestr = value;
        } else if (valuestr.startsWith("{")) { // objet json)
            try
            {
                // Uses the same key rules as getindiceofvalue. If the text does not parse,
                // valuestr stays unchanged.
                ownobj = new JSONObject(valuestr);
                // rechercher la partie 'a valuestr'
                if (indice.startsWith("\""))
                    // valeur mise
                    key = indice.substring(1, indice.length() - 1);
                else
                    // valeur variable
                    key = game.givevarvalue(indice);
                if (key.isEmpty())
                    key = indice;
                ownobj.put(key, value);
                valuestr = ownobj.toString();
            } catch (JSONException e) {
            }
        } else {
            // valeur integer pour recuperer une lettre
            if (Misc.isinteger(indice)) {
                // ino numero de lettre trouve en immediate
                int indiceint = Integer.valueOf(indice);
                // Replaces one character with the whole new value: "abc" at index 1 with "XY"
                // becomes "aXYc". An out-of-range index changes nothing.
                if ((indiceint >= 0) && (indiceint < valuestr.length())) { // valueset l'indice en immediat et valuestr le texte de la variable
                    // remplacet le carcatere d'indice dans le texte source de valuestr
                    valuestr = valuestr.substring(0, indiceint) + value + valuestr.substring(indiceint + 1);
                }
            } else {
                // pas d'indice trouve en immediate : l'indice est une variable
                key = game.givevarvalue(indice);
                if (Misc.isinteger(key)) {
                    int indiceint = Integer.valueOf(key);
                    if ((indiceint >= 0) && (indiceint < valuestr.length())) {
                        valuestr = valuestr.substring(0, indiceint) + value + valuestr.substring(indiceint + 1);
                    }
                }
            }
        }
    }
}
