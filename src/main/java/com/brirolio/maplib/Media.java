package com.brirolio.maplib;

import org.json.JSONObject;

public class Media {
    private String name;

    public Media(JSONObject twjo)
    {
        name = "";

        // A null object leaves the name empty, and optString also gives "" for a missing key.
        if (twjo == null) return;

        name = twjo.optString("Name");

    }
}
