package com.brirolio.maplib;

import java.util.ArrayList;

// une balise <trk> : un Segment par <trkseg>
public class Track {
    public Segment[] seg = null;

    public Track(Balise trk) {
        if (trk.balise == null) return;
        ArrayList<Segment> l = new ArrayList<>();
        for (Balise b : trk.balise) {
            if (b.name == null) break;
            if (b.name.equalsIgnoreCase("trkseg")) l.add(new Segment(b));
        }
        if (!l.isEmpty()) seg = l.toArray(new Segment[0]);
    }
}
