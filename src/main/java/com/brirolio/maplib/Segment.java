/*
 * Builds a GPX track segment from a parsed Balise node: it reads the desc, color and thick child
 * tags and turns each trkpt child into a Waypoint. optimise() thins the points, keeping the first,
 * last and commented points and dropping points close to the last kept one or lying along nearly
 * the same heading. Distance and elevation totals are set from outside, and affectvar changes the
 * visible flag.
 */
package com.brirolio.maplib;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class Segment {
    public double distancetotale; // distance totale parcourue par le gpx
    public double deniveleetotale; // denivelée totale
    public Waypoint[] wpt = null;
    public String desc = null;
    public String color = null;
    public int visible = 1;
    public String thick;

    public Segment(Balise balsegment) {
        int i;
        if (balsegment == null) return;
        if (balsegment.balise == null) return;

        // déclaration de trkpt uniquement ?
        wpt = new Waypoint[balsegment.balise.length];
        // Fast pass that assumes every child is a trkpt: a null name or any other tag (desc, color
        // and thick are still recorded) ends it early.
        for (i = 0; i < balsegment.balise.length; i++) {
            if (balsegment.balise[i].name == null) break;
            if (balsegment.balise[i].name.equalsIgnoreCase("desc")) desc = balsegment.balise[i].content;
            if (balsegment.balise[i].name.equalsIgnoreCase("color")) color = balsegment.balise[i].content;
            if (balsegment.balise[i].name.equalsIgnoreCase("thick")) thick = balsegment.balise[i].content;
            if (!(balsegment.balise[i].name.equalsIgnoreCase("trkpt"))) break;
            wpt[i] = new Waypoint(balsegment.balise[i]);
        }
        // Reaching the end means every child was a trkpt, so wpt has no empty slots.
        if (i == balsegment.balise.length) return; // OK c'était bien ça

        // si pas on continue sur un mode standard
        wpt = null;
        // Slower pass: it skips non-trkpt tags and grows wpt by one per point, copying the array
        // each time. A null name stops it, keeping the points read so far.
        for (i = 0; i < balsegment.balise.length; i++) {
            if (balsegment.balise[i].name == null) return;
            if (balsegment.balise[i].name.equalsIgnoreCase("desc")) desc = balsegment.balise[i].content;
            if (balsegment.balise[i].name.equalsIgnoreCase("color")) color = balsegment.balise[i].content;
            if (balsegment.balise[i].name.equalsIgnoreCase("thick")) thick = balsegment.balise[i].content;
            if (!(balsegment.balise[i].name.equalsIgnoreCase("trkpt"))) continue;

            if (wpt != null) {
                Waypoint[] local = wpt;
                wpt = new Waypoint[local.length + 1];
                for (int j = 0; j < local.length; j++) wpt[j] = local[j];
            } else {
                wpt = new Waypoint[1];
            }
            wpt[wpt.length - 1] = new Waypoint(balsegment.balise[i]);
        }
    }
    public void optimise() {
        // retirer les points trop proches
        float deltamin = 8;
        float deltaralentissement = 3;
        float deltadisparition = 100;
        ArrayList<Waypoint> pt = new ArrayList<Waypoint>();
        // Segments with fewer than 10 points are left as they are.
        if (wpt == null || wpt.length < 10) return;
        float[] result = new float[3];
        double dbx = this.wpt[0].latitude;
        double dby = wpt[0].longitude;
        pt.add(wpt[0]);
        int nmemo = 0; // mémorisation
        double fbx = 0, fby = 0; // coordonnées de la fin provisoire
        // Interior points only; dbx/dby is the last kept point. Points under 8 m from it are
        // dropped. A point under 100 m away is remembered in nmemo as a provisional end, and later
        // points replace it while they stay within 100 m and their heading from the kept point
        // differs by less than 3 degrees.
        for (int i = 1; i < wpt.length - 1; i++) {
            if (!wpt[i].hascomment()) { // un point commenté est toujours conservé
                double fx = wpt[i].latitude;
                double fy = wpt[i].longitude;
                Location.distanceBetween(dbx,dby,fx,fy, result);
                if (result[0] < deltamin) continue;
                if (nmemo == 0) { // pas de mémo, piste dégagée
                    if (result[0] < deltadisparition) {
                        fbx = fx; fby = fy; nmemo = i;
                        continue; // début d'un ralentissement
                    }
                } else if (nmemo != 0) {
                    LatLng So = new LatLng(dbx, dby);
                    LatLng S1 = new LatLng(fbx, fby);
                    LatLng S2 = new LatLng(fx, fy);
                    if (Math.abs(SphericalUtil.computeHeading(So, S1) - SphericalUtil.computeHeading(So, S2)) < deltaralentissement) {
                        if (result[0] < deltadisparition) {
                            fbx = fx; fby = fy; nmemo = i; continue;
                        }
                    }
                }
            }
            // on garde le point mémorisé et on reprend après lui
            if (nmemo != 0) {
                pt.add(wpt[nmemo]); i = nmemo; nmemo = 0;
            } else {
                pt.add(wpt[i]);
            }
            dbx = wpt[i].latitude;
            dby = wpt[i].longitude;
        }
        if (nmemo != 0) pt.add(wpt[nmemo]);
        pt.add(wpt[wpt.length-1]);
        // The array is replaced only when at least one point was dropped.
        if (pt.size() < wpt.length) {
            wpt = new Waypoint[pt.size()];
            for (int i = 0; i < pt.size(); i++) {
                wpt[i] = pt.get(i);
            }
        }
    }
    /**
     * add true accumulates onto the total, false overwrites it.
     */
    public void setdistance(double d, boolean add) {
        if (add) distancetotale += d;
        else distancetotale = d;
    }
    public void setdenivelee(double d, boolean add) {
        if (add) deniveleetotale += d;
        else deniveleetotale =d;
    }
    public double getdistance() {return distancetotale;}
    public double getdenivelee() {return deniveleetotale;}
    public void affectvar(String var, String value) {
        if (var.equalsIgnoreCase("visible")) {
            // An empty value hides the segment (0). Any other value is parsed as an integer and
            // throws NumberFormatException if it is not numeric.
            if (value.isEmpty()) visible = 0;
            else visible = Integer.valueOf(value);
        }
    }
}
