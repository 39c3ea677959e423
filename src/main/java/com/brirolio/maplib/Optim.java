/*
 * Builds a bounding box of latitude, longitude and altitude from the points passed to ajout, then
 * zoommax derives a map centre and a zoom level that fits the box. The accessors expose the
 * corners, spans and altitude range. A minlat of 0 marks the box as empty, so the first point
 * seeds every bound.
 */
package com.brirolio.maplib;

import com.google.android.gms.maps.model.LatLng;

public class Optim {
    public double optilat;
    public double optilon;
    public float optizoom;

    protected double minlat = 0;
    protected double maxlat = 0;
    protected double minlon = 0;
    protected double maxlon = 0;
    protected double minalt = 0;
    protected double maxalt = 0;

    /**
     * Halves a reference span, counting one zoom step each time, until the box span no longer fits
     * (capped at 19), then steps back one. Example: a latitude span of 1.0 halves from 360 to
     * 0.703 at step 10, giving 9.
     */
    public void zoommax()
    {
        optilat = (minlat+maxlat)/2.;
        optilon = (minlon+maxlon)/2.;

        float zmaxlat = 1;
        double deltalatmax = 360.;
        while (Math.abs(minlat-maxlat) < deltalatmax)
        {
            deltalatmax /= 2.;
            zmaxlat++;
            if (zmaxlat >= 19) break;
        }
        zmaxlat--;
        float zmaxlng = 1;
        double deltalngmax = 180.;
        while (Math.abs(minlon-maxlon) < deltalngmax)
        {
            deltalngmax /= 2.;
            zmaxlng++;
            if (zmaxlng >= 19) break;
        }
        zmaxlng--;

        // The smaller level keeps both spans on screen.
        optizoom = Math.min(zmaxlat, zmaxlng);
    }

    public LatLng getminlatlng()
    {
        return new LatLng(minlat, minlon);
    }

    public LatLng getmaxlatlng()
    {
        return new LatLng(maxlat, maxlon);
    }
    public double getminalt() {return  minalt;}
    public double getmaxalt() {return  maxalt;}

    public double deltalat()
    {
        return Math.abs(minlat - maxlat);
    }

    public double deltalng()
    {
        return Math.abs(minlon - maxlon);
    }

    public void ajout(double lati, double longi, double alti)
    {
        if (minlat == 0)
        {
            minlat = lati;
            minlon = longi;
            maxlat = lati;
            maxlon = longi;
            minalt = alti;
            maxalt = alti;
        }
        else
        {
            if (lati < minlat) minlat = lati;
            if (lati > maxlat) maxlat = lati;
            if (longi < minlon) minlon= longi;
            if (longi > maxlon) maxlon = longi;
            // An altitude of 0 counts as missing; a minalt of 0 is replaced by the first nonzero
            // altitude.
            if (alti != 0)
            {
                if ((alti < minalt) || (minalt == 0)) minalt = alti;
                if (alti > maxalt) maxalt = alti;
            }
        }
    }
}
