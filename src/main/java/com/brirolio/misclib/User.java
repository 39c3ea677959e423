/*
 * Keeps account strings in static fields filled from a JSON object; ispro is true when prop is
 * non-empty.
 */
package com.brirolio.misclib;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
    public static String token, prop, com, code;

    static
    {
        token = "";
        prop = "";
        com = "";
        code = "";
    }

    /**
     * All fields are reset to empty first, so null input or a missing key leaves "". A
     * JSONException stops reading, and values already read are kept.
     */
    public static void init(JSONObject object)
    {
        token = "";
        prop = "";
        com = "";
        code = "";
        if (object == null)
            return;
        try
        {
            if (object.has("token"))
                token = object.getString("token");
            if (object.has("prop"))
                prop = object.getString("prop");
            if (object.has("com"))
                com = object.getString("com");
        } catch (JSONException e)
        {
        }
    }

    public static boolean ispro()
    {
        return !prop.isEmpty();
    }
}
