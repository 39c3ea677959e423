/*
 * Keeps a sliding window of the last five positions of a dragged waypoint, each with its time, to
 * estimate drag speed. add fills the window, then shifts it; v1 is the speed between the last two
 * samples and v5 the speed across all five. Both are divided by dlat, the visible latitude span of
 * the map when the drag starts, so they are in map heights per millisecond. The remaining fields
 * hold button, line-end and polyline state for the drag.
 */
package com.brirolio.maplib;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class MarkerDrag {
    public Waypoint wpt;
    public double[] lat;
    public double[] lon;
    public long[] time;
    public int nbre;
    public double v1;
    public double v5;
    public double dlat;
    public boolean buttonpressed;
    public boolean linefinished;
    public PolylineOptions rectline;
    public Polyline line;

    public void add(double la, double lo)
    {
        int i;
        if (nbre < 5)
        {
            lat[nbre] = la;
            lon[nbre] = lo;
            time[nbre] = System.currentTimeMillis();
            nbre++;
            // v1 needs two samples; v5 stays unset until the window is full.
            if (nbre > 1) v1 = Math.sqrt(Math.pow(lat[nbre - 1] - lat[nbre - 2], 2) + Math.pow(lon[nbre - 1] - lon[nbre - 2], 2)) / (time[nbre - 1] - time[nbre - 2]) / dlat;
        }
        else
        {
            // Drops the oldest sample so index 4 always holds the newest and index 0 the oldest.
            for (i = 0; i < 4; i++)
            {
                lat[i] = lat[i + 1];
                lon[i] = lon[i + 1];
                time[i] = time[i + 1];
            }
            lat[4] = la;
            lon[4] = lo;
            time[4] = System.currentTimeMillis();
            v1 = Math.sqrt(Math.pow(lat[4] - lat[3], 2) + Math.pow(lon[4] - lon[3], 2)) / (time[4] - time[3]) / dlat;
            v5 = Math.sqrt(Math.pow(lat[4] - lat[0], 2) + Math.pow(lon[4] - lon[0], 2)) / (time[4] - time[0]) / dlat;
        }
    }

    public MarkerDrag(Waypoint wptdrag)
    {
        wpt = wptdrag;
        lat = new double[5];
        lon = new double[5];
        time = new long[5];
        nbre = 0;
        // Reads the map's visible region, so Carte.gmap must already be set.
        dlat = Math.abs(Carte.gmap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude - Carte.gmap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude);
        buttonpressed = false;
        linefinished = false;
        rectline = null;
        line = null;
    }
}
