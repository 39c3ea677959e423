/*
 * Holds a media name read from the JSON key "Name", empty when root is null.
 */
package com.brirolio.maplib;

import org.json.JSONObject;

public class Media {
    private String name;

    public Media(JSONObject root)
    {
        name = "";

        if (root == null) return;

        name = root.optString("Name");

    }
}
