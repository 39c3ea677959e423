package com.brirolio.maplib;

import android.app.Activity;

// utilisation de Walk.update(gpx,lat,lng);
public class Walk
{
    /**
     * All state is static, so only one walk is tracked at a time; init resets it.
     */
    private static Activity ourAtcivity;
    private static boolean init;
    private static double lastlongitude, lastlatitude;
    private static long lastpointtime; // temps lors derniere localisation (optionnel)
    private static int nbpointspassed; // permetle controle de la progression du markeur
    private static int previoustrack, previoussegment, previouspoint; // track, segment et point de la derniere position trouvee

    private static boolean encours; // on se rapproche d'un point
    private static boolean loin; // on s'est reculese l pour lemoment

    public static void init(Activity myActivity)
    {
        ourAtcivity = myActivity;
        init=false; // apres le premier update init est mis a true
    }
    private static void affectevars(GPX gpx, double lat, double lng)
    {
        lastlatitude = lat;
        lastlongitude = lng;
        lastpointtime = System.currentTimeMillis();
        previoustrack = gpx.memoi;
        previoussegment = gpx.memoj;
        previouspoint = gpx.memok;
    }
    /**
     * Returns true only for the first reading that leaves the track after being on it; every other
     * case returns false.
     */
    public static boolean update(GPX gpx, double lat, double lng)
    {
        if (gpx==null)
            return (false);
        if (!gpx.hastrack())
            return (false);
        if (!gpx.trackdistance(lat,lng)) // calcule le point le plus proche
            return (false);
        long timepoint = System.currentTimeMillis();
        // The first reading only sets the reference point. 40 is compared with gpx.disttrack in
        // its own units.
        if (!init) // on attend un second appel avant de considerer l'utilisateur en cours de marche (le premier n'est pas servi)
        {
            init=true;
            lastpointtime = timepoint;
            if (gpx.disttrack<40) {
                encours = true;
                loin = false;
                nbpointspassed=1;
                affectevars(gpx,lat,lng);
            }
            else
            {
                encours=false;
                loin = false;
                previouspoint = -1;
                previoussegment = -1;
                previoustrack = -1;
                nbpointspassed=0;
            }
            return(false); //pas de marche reelle
        }
        // init est a true
        if (gpx.disttrack<40) // l'utilisateur est reconnu etre proche du tracé marché
        {
            if (!encours) {
                encours = true; // lui indiquer qu'on est en marche et qu'on a coincide avec le parcours
                loin = false;
                nbpointspassed=1;
                affectevars(gpx,lat,lng);
                return(false); //pas de marche reelle
            }
            // Coming back after leaving restarts the count at 1 from the new position.
            if (loin) { // on s'est partiellement ecarte du parcours
                encours = true;
                loin = false;
                nbpointspassed=1;
                affectevars(gpx,lat,lng);
                return(false); //pas de marche reelle
            }
            // encours, !loin
            int diffpoint = gpx.memok - previouspoint; // point courant - point precedent
            if (diffpoint > 0)
            {
                if (diffpoint<=10) // comptabilise comme marche, attention loin est forcement false
                {
                    nbpointspassed++;
                    affectevars(gpx,lat,lng);
                }
                else affectevars(gpx,lat,lng); // saut : nouveau point de reference, non compte
            }
            else
            {
                if (diffpoint>=-10) // comptabilise comme marche
                {
                    nbpointspassed++;
                    affectevars(gpx,lat,lng);
                }
                else affectevars(gpx,lat,lng); // saut ou autre segment : nouveau point de reference, non compte
            }
        }
        else // l'utilisateur n'est pas sur le tracé
        {
            if (encours) {
                // l'utilisateur est sensé etre sur le parcours mais il s'en est ecarte
                boolean ret;
                // Later readings off the track return false but still update the last position.
                if (!loin) {
                    loin = true; // initialiser la variable loin a true
                    ret = true; // premier ecart du parcours
                } else
                    ret = false; // l'utilisateur n'est pas present sur le parcours
                nbpointspassed=0;
                affectevars(gpx,lat,lng);
                return (ret);
            }
            // Off the track without having joined it: previous positions are reset to -1.
            encours = false;
            loin = false;
            previouspoint = -1;
            previoussegment = -1;
            previoustrack = -1;
            nbpointspassed=0;
            return (false); // l'utilisateur n'est toujours pas present sur le parcours
        }
        return (false); // marche enregistree
    }
}
