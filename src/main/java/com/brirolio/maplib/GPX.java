/*
 * Holds one GPX route in memory and runs its life in the app. GPXload parses the text with Balise
 * into POIs, tracks, segments and preferences; calcullimites derives bounds, cumulative distances,
 * climbs and step numbers; GPXsave writes the route back. The drawing methods turn the same arrays
 * into polylines and markers on Carte and record each marker id, so whichpoint can map a tapped
 * marker back to its point through memoi, memoj and memok. Static state (gpx, status, namegpx,
 * game) links a stack of loaded routes: runloadedzipparcours, loadzipthread and loadgpxthread
 * unzip and parse off the UI thread, then changestatus switches screens. GPXaltitudes fills
 * missing elevations from the Google Maps Elevation API in chained requests and then saves.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.ScreenAppear;
import com.brirolio.misclib.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//*************************************************************
//* GPX
//*************************************************************

public class GPX {

    /**
     * Written as the gpx version attribute by GPXsave; GPXload stores whatever version attribute
     * it reads into version instead.
     */
    public static final String versiongpx = "3.00";

    /**
     * GPXload fills name, desc, auteur and link from the gpx element's attributes or children, but
     * GPXsave writes back only desc. datagpx holds the raw file text that GPXload parses when
     * given null, and getapikey reads API_key once from the manifest.
     */
    public String name, filename, desc, auteur, link, datagpx, API_key=null;
    public String version;
    /**
     * POIs that belong to no track, grown one element at a time by ajoutpoi; the field is null,
     * never an empty array, when the file has none.
     */
    public Waypoint[] poi;
    /**
     * Tracks in file order. Several methods return early when trk[0].seg is null, before they look
     * at any later track.
     */
    public Track[] trk;
    /**
     * Bounds and zoom of every POI and track point, rebuilt by calcullimites. ismenu and
     * loadgpxthread read it, so it must have been computed first.
     */
    public Optim optim;
    public GPXpref pref;

    /**
     * When false, markers are fixed, carry no snippet and take their visibility from drawwithzoom;
     * loadgpxthread sets it false for every mode except STATE_EDIT.
     */
    public boolean markerdraggable;

    /**
     * Last worker started by savegpxthread or loadgpxthread; each start replaces the reference.
     */
    public Thread thread;

    /**
     * False while GPXload rebuilds the arrays, so updateUI skips camera following on a half-loaded
     * route.
     */
    private boolean readytouse =true;
    public boolean isreadytouse() {
        return readytouse;
    }

    /**
     * Set by play and cleared by initintrowalk, so the intro's tap and its 3 s timer start the
     * game only once.
     */
    private static boolean playdone;

    /**
     * Stack of loaded route names without extension. The last entry is the current route; a size
     * above 1 means a route opened from another one.
     */
    public static ArrayList<String> namegpx=new ArrayList<>();
    public static Activity activity;
    public static Game game;
    public static GPX gpx = null;
    /**
     * Current screen state, one of the STATE_ constants; it is static, so changestatus and
     * loadgpxthread share it across instances.
     */
    public static int status = 0;
    /**
     * For the two package names endmodule checks, endmodule runs this instead of closing the app
     * when no nested route is open.
     */
    public static Runnable runattheend = null;

    public static Parcours choosenparcours;          // parcours chargé en mode generic
    public static boolean generic;
    public static final int STATE_POIWALK=10;
    public static final int STATE_WALK=4;
    public static final int STATE_CREDITS=25;
    public static final int STATE_RELIEF=15;
    public static final int STATE_ENDING=100;
    public static final int STATE_EDIT=3;
    public static final int STATE_LISTPOIWALK=12;
    public static final int STATE_MENUNEW=24;
    public static final int STATE_POIWALKFROMLIST=13;
    public static final int STATE_POIWALKFROMRELIEF=19;
    public static final int STATE_FIRSTPAGE=16;
    private String errorzip;

    private List<FileToZip> lst;
    private List<FileToZip> lstx;

    /**
     * Minimum camera zoom at which non-arrow markers tagged by drawwithzoom are visible.
     */
    public static int POI_ZOOM=5;

    /**
     * currentwpt is the point whose detail view changestatus opens or whose link launchothergpx
     * follows.
     */
    public Waypoint currentwpt, nearwpt;  // nearwpt = point trouvé à proximité
    public float disttrack, distdepart;
    /**
     * memoi, memoj and memok locate the last point found: track, segment and point index, or a POI
     * index in memoi with memoj set to -1. whichpoint, givelineselected and trackdistance set
     * them, and memopoint reads them.
     */
    public int memoi, memoj, memok, zoommax, nbtile;

    /**
     * Cap on the point markers drawmarkers adds; above it drawmarkers draws none, which keeps
     * Carte.mapmarkertrace within its fixed size.
     */
    private static final int NBMAX_MARKERS=128;

    public boolean pointdejavu;
    private ParamRunnable endprepare;
    private String nameuploadzip;
    /**
     * nbprimaltitude is -1 during the POI elevation request. From 0 upward it is the next point
     * index in altpoints still to be filled.
     */
    private int cursor, nbprimaltitude;
    /**
     * The points of every segment of every track, in file order, taken when a save asks for
     * elevations.
     */
    private Waypoint[] altpoints;
    /**
     * Index of the only line to draw, counted the way drawtraces counts visible segments of two or
     * more points; -1 draws every line.
     */
    public int selectedline;

    /**
     * Must run before any method that uses activity for resources, toasts or the UI thread.
     */
    public static void init(Activity a) {
        activity=a;
    }

    /**
     * Starts empty, with default preferences and draggable markers; GPXload fills it from datagpx.
     */
    public GPX() {
        name=null;
        filename=null;
        desc =null;
        link =null;
        auteur=null;
        datagpx=null;
        poi =null;
        trk =null;
        optim =null;
        pref = new GPXpref();
        selectedline=-1;
        markerdraggable=true;
    }

    /**
     * A route counts as a menu when it has no track and one to four POIs, all within 0.002 degrees
     * of each other in both latitude and longitude. optim must already hold the bounds, as
     * calcullimites leaves them.
     */
    public boolean ismenu() {       // vrai si un menu
        if (hastrack()) return false;
        if (poi==null) return false;
        if (poi.length>4) return false;
        if (optim.deltalat()>=0.002 || optim.deltalng()>=0.002) return false;
        return true;
    }

    //******************************************************************
    // création en mémoire pour analyse
    //******************************************************************

    void ajoutpoi(Waypoint w) {
        int i;

        // Appends by copying into an array one slot longer, so adding n POIs copies the growing
        // array n times; poi never holds an empty array.
        if (poi ==null) {
            poi =new Waypoint[1];
            poi[0]=w;
        }
        else {
            Waypoint[] t= poi,t2=new Waypoint[poi.length+1];
            for (i=0; i<t.length; i++) t2[i]=t[i];
            t2[t.length]=w;
            poi =t2;
        }
    }

    public void GPXload(String s) {
        int i;

        selectedline=-1;

        // Without a filename nothing is parsed and readytouse keeps its value.
        if (filename==null) return;

        readytouse=false;

        // Passing null parses the text already held in datagpx.
        if (s==null) s=datagpx;

        Balise b;
        name=null;
        desc=null;
        link=null;
        auteur=null;
        poi=null;
        trk=null;
        optim=null;

        // Each Balise reads one element starting at cursor and reports where it ended. The loop
        // walks the file element by element and stops at the first Balise with no name.
        cursor=0;

        boolean prefilled=false;

        while (true) {
            b=new Balise(s,cursor);

            if (b.name==null) break;
            // The XML declaration is skipped.
            if (b.name.equalsIgnoreCase("?")) {}
            else if (b.name.equalsIgnoreCase("gpx")) {
                // name starts empty, so a gpx element without a name still leaves a non-null name.
                // Child elements are read after the attributes and override attributes of the same
                // name.
                name="";
                if (b.paramname!=null) {
                    for (i = 0; i < b.paramname.length; i++) {
                        if (b.paramname[i].equalsIgnoreCase("name")) name = b.paramvalue[i];
                        if (b.paramname[i].equalsIgnoreCase("version")) version = b.paramvalue[i];
                        if (b.paramname[i].equalsIgnoreCase("desc")) desc = b.paramvalue[i];
                        if (b.paramname[i].equalsIgnoreCase("author")) auteur = b.paramvalue[i];
                        if (b.paramname[i].equalsIgnoreCase("link")) link = b.paramvalue[i];
                    }
                }
                if (b.balise!=null) {
                    for (i = 0; i < b.balise.length; i++) {
                        if (b.balise[i].name==null) return;
                        if (b.balise[i].name.equalsIgnoreCase("name")) name=b.balise[i].content;
                        if (b.balise[i].name.equalsIgnoreCase("desc")) desc=b.balise[i].content;
                        if (b.balise[i].name.equalsIgnoreCase("author")) auteur=b.balise[i].content;
                        if (b.balise[i].name.equalsIgnoreCase("link")) link=b.balise[i].content;
                        if (b.balise[i].name.equalsIgnoreCase("pref")) {
                            String ss=b.balise[i].content;
                            // A pref value starting with '#' holds Base64 text of the preferences.
                            // When decoding gives bytes, they replace the raw value before it goes
                            // to initjsonpref.
                            if (ss.startsWith("#")) {
                                byte[] b6=Base64.decode(ss.substring(1),Base64.DEFAULT);
                                if (b6!=null) ss=new String(b6);
                            }
                            pref.initjsonpref(ss);
                            prefilled=true;
                        }
                        if (b.balise[i].name.equalsIgnoreCase("wpt")) ajoutpoi(new Waypoint(b.balise[i]));
                        // Each trk child grows trk by one slot, copying the old tracks first, and
                        // the new Track is built in the last slot.
                        if (b.balise[i].name.equalsIgnoreCase("trk")) {
                            if (trk !=null) {
                                Track[] t2=new Track[trk.length+1];
                                for (int l=0; l< trk.length; l++) t2[l]= trk[l];
                                trk =t2;
                            }
                            else trk =new Track[1];
                            trk[trk.length-1]=new Track(b.balise[i]);
                        }
                    }
                }
            }

            cursor= b.cursor;
        }

        // A file that has a track but no saved preferences gets a default navcolor.
        if (!prefilled && trk!=null) pref.navcolor="#FF00A000";

        // Distances, climbs and bounds are rebuilt from the new arrays before readytouse is set
        // back.
        calcullimites();

        readytouse=true;
    }

    /**
     * Rebuilds optim and, for each segment, the cumulative distance and climb on every point.
     * Climb counts only a rise of at least 2 m over the last counted altitude, and descents never
     * lower that mark. Example: altitudes 100, 101, 103, 102, 106 count 3 at 103 and 3 at 106, 6
     * in total; after 100, 50, 60 nothing counts until a point reaches 102.
     */
    public void calcullimites() {
        int i,j,k;

        float[] distsav=new float[3];

        optim= new Optim();

        // POIs are matched to the track first through trackdistance: etape gets the index memok of
        // the nearest point and distance gets the distance from the track, not the distance along
        // it.
        if (poi !=null)
            for (i=0; i< poi.length; i++) {
                optim.ajout(poi[i].latitude,poi[i].longitude,0.);
                if (trackdistance(poi[i].latitude,poi[i].longitude)) {
                    poi[i].etape=memok;
                    poi[i].distance=disttrack;
                }
            }

        double x=0.,y=0.,alt=0.,negalt=0.,distetape=0.,denivetape=0.;
        int nbetape=1;
        if (trk!=null && trk[0].seg!=null)
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                nbetape=1;
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].wpt==null) continue;
                    if (trk[i].seg[j].wpt.length<1) continue;

                    // Totals restart at zero for every segment before points are added, and the
                    // climb is counted from the segment's first altitude. So do the step marks.
                    trk[i].seg[j].setdistance(0., false);
                    trk[i].seg[j].setdenivelee(0., false);
                    distetape=0.;
                    denivetape=0.;
                    negalt=trk[i].seg[j].wpt[0].altitude;

                    // A one-point segment only widens the bounds; it gets no DEPART or ARRIVEE
                    // mark and no distance.
                    if (trk[i].seg[j].wpt.length==1) optim.ajout(trk[i].seg[j].wpt[0].latitude, trk[i].seg[j].wpt[0].longitude, trk[i].seg[j].wpt[0].altitude);
                    else {
                        // DEPART marks the first point and ARRIVEE the last. listpoi sets the same
                        // values.
                        trk[i].seg[j].wpt[0].typeinfo=Waypoint.DEPART;
                        trk[i].seg[j].wpt[trk[i].seg[j].wpt.length-1].typeinfo=Waypoint.ARRIVEE;
                        for (k=0; k<trk[i].seg[j].wpt.length; k++) {
                            x=trk[i].seg[j].wpt[k].latitude;
                            y=trk[i].seg[j].wpt[k].longitude;
                            alt=trk[i].seg[j].wpt[k].altitude;
                            optim.ajout(x, y, alt);
                            // distance sums the Location.distanceBetween legs from the first
                            // point, and distanceetape subtracts the distance at the last step
                            // point. Example: legs of 120 m and 80 m give 200 m at the third
                            // point, and 80 m of step distance if the second point was a step.
                            if (k!=0) {
                                Location.distanceBetween(trk[i].seg[j].wpt[k-1].latitude, trk[i].seg[j].wpt[k-1].longitude, x, y, distsav);
                                trk[i].seg[j].setdistance(distsav[0], true);
                                trk[i].seg[j].wpt[k].distance=trk[i].seg[j].getdistance();
                                trk[i].seg[j].wpt[k].distanceetape=trk[i].seg[j].getdistance()-distetape;
                                if (alt>=negalt+2)
                                {
                                    trk[i].seg[j].setdenivelee(alt-negalt, true);
                                    negalt = alt;
                                }
                                trk[i].seg[j].wpt[k].denivelee=trk[i].seg[j].getdenivelee();
                                trk[i].seg[j].wpt[k].deniveleeetape=trk[i].seg[j].getdenivelee()-denivetape;
                            }
                            // POINT d'ETAPE
                            if (trk[i].seg[j].wpt[k].hascomment() && (trk[i].seg[j].wpt[k].typeinfo==Waypoint.ETAPE)) {
                                // A commented point with typeinfo ETAPE is a step point. Step numbers
                                // start at 1 for every track, and the distance and climb since the
                                // step are measured from here.
                                trk[i].seg[j].wpt[k].etape=nbetape;
                                distetape=trk[i].seg[j].wpt[k].distance;
                                denivetape=trk[i].seg[j].wpt[k].denivelee;
                                nbetape++;
                            }
                        }
                    }
                }
            }

        // Computes the centre and zoom that other code reads as optilat, optilon and optizoom.
        optim.zoommax();
    }

    /**
     * Returns 1 plus the number of commented ETAPE points in segments of two or more points, over
     * all tracks; calcullimites, by contrast, restarts its numbering at 1 for each track.
     */
    public int nbetape() {
        int i, j, k, n=1;
        if (trk==null || trk[0].seg==null) return n;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt==null) continue;
                if (trk[i].seg[j].wpt.length<=1) continue;
                for (k=0; k<trk[i].seg[j].wpt.length; k++) {
                    if (trk[i].seg[j].wpt[k].hascomment() && (trk[i].seg[j].wpt[k].typeinfo==Waypoint.ETAPE)) n++;
                }
            }
        }
        return n;
    }

    /**
     * True for any POI, or for any commented point in a track segment of two or more points.
     */
    public boolean hasPOI() {
        if (poi!=null) return true;

        if (trk==null || trk[0].seg==null) return false;

        int i, j, k;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt==null) continue;
                if (trk[i].seg[j].wpt.length<=1) continue;
                for (k=0; k<trk[i].seg[j].wpt.length; k++) {
                    if (trk[i].seg[j].wpt[k].hascomment()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts segments that have at least one point and a visible field other than 0.
     */
    public int nbsegs() {
        if (trk==null) return 0;

        int i,j,nb=0;
        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt==null) continue;
                if (trk[i].seg[j].wpt.length<=0) continue;
                if (trk[i].seg[j].visible==0) continue;     // invisible
                nb++;
            }
        }
        return nb;
    }

    /**
     * Returns the segment at which a running count reaches selectedline. The count includes every
     * non-empty segment, visible or not. memoi, memoj and memok are pointed at that segment's
     * first point. With selectedline -1 it returns the first non-empty segment; past the last
     * segment it returns null.
     */
    public Segment givelineselected() {
        int i,j,nb=0;

        if (trk==null) return null;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt==null) continue;
                if (trk[i].seg[j].wpt.length<=0) continue;
                if (selectedline<=nb) { memoi=i; memoj=j; memok=0; return trk[i].seg[j]; }
                nb++;
            }
        }
        return null;
    }

    /**
     * True as soon as any segment holds a point; a single-point segment counts.
     */
    public boolean hastrack() {
        int i, j;
        if (trk==null || trk[0].seg==null) return false;
        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt==null) continue;
                if (trk[i].seg[j].wpt.length<=0) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Filtering is active only when the first filter group lists more than one item.
     */
    public boolean hasfilters() {
        return pref.filtres.size()>0 && pref.filtres.get(0).items.size()>1;
    }

    /**
     * Empty means no track point and no POI as hasPOI sees them.
     */
    public boolean isempty() {      // gpx vide (non vide si juste track ou juste POI)
        if (hastrack()) return false;
        return !hasPOI();
    }

    //******************************************************************
    // sauvegarde
    //******************************************************************

    public void GPXsave() {
        // Rewrites the whole file: the old file is deleted and each line is appended with
        // Misc.ecrirefichierexterne. It writes only desc, the preferences, POIs and tracks; name,
        // author and link are not written. Each track is named Trace followed by its index.
        // Segments of fewer than two points are left out, so a one-point segment does not survive
        // a save and reload.
        int i,j,k;

        if (filename==null) return;

        File file= Misc.givefile(filename);

        file.delete();

        Misc.ecrirefichierexterne(file,"<?xml version=\"1.0\"?>");
        Misc.ecrirefichierexterne(file,"<gpx version=\"" +versiongpx+ "\" creator=\"TrailApp2\">");

        // desc is HTML-escaped so its characters cannot break the XML.
        if (desc !=null) Misc.ecrirefichierexterne(file,"<desc>" + TextUtils.htmlEncode(desc) + "</desc>");
        Misc.ecrirefichierexterne(file,"<pref>" + pref.createjsonpref() + "</pref>");

        if (poi !=null) for (i=0; i< poi.length; i++) poi[i].save(file,"wpt");

        if (trk!=null && trk[0].seg!=null) {
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                Misc.ecrirefichierexterne(file,"<trk>");
                Misc.ecrirefichierexterne(file,"<name>Trace "+i+"</name>");
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].wpt==null) continue;
                    if (trk[i].seg[j].wpt.length<=1) continue;
                    Misc.ecrirefichierexterne(file,"<trkseg>");
                    if (trk[i].seg[j].color!=null) Misc.ecrirefichierexterne(file,"<color>"+trk[i].seg[j].color+"</color>");
                    if (trk[i].seg[j].thick!=null) Misc.ecrirefichierexterne(file,"<thick>"+trk[i].seg[j].thick+"</thick>");
                    for (k=0; k<trk[i].seg[j].wpt.length; k++) { trk[i].seg[j].wpt[k].save(file, "trkpt"); }
                    Misc.ecrirefichierexterne(file,"</trkseg>");
                }
                Misc.ecrirefichierexterne(file,"</trk>");
            }
        }

        Misc.ecrirefichierexterne(file,"</gpx>");
    }

    /**
     * Calls optimise on every segment of every track; distances and bounds are not recomputed
     * here.
     */
    public void GPXreduce() {
        int i,j;

        if (filename==null) return;
        if (trk==null) return;
        if (trk[0].seg==null) return;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg==null) continue;
            if (trk[i].seg.length<1) continue;
            for (j=0; j<trk[i].seg.length; j++) trk[i].seg[j].optimise();
        }
    }

    /**
     * Saves on a worker thread, then shows a toast and closes the progress dialog on the UI
     * thread; every path of the altitude chain that ends calls this.
     */
    public void savegpxthread() {
        if (filename==null) return;

        thread=new Thread(new Runnable() {
            @Override
            public void run() {
                GPXsave();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "File saved.", Toast.LENGTH_SHORT).show();

                        Misc.closeprogressdialog();
                    }
                });
            }
        });

        thread.start();
    }

    //******************************************************************
    private void getapikey() {
        // The key comes from the manifest meta-data entry keyroots and is read only once. When the
        // package info or the meta-data is missing, API_key stays null.
        if (API_key != null) return;

        // Lit API_key à partir du manifest
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            API_key = applicationInfo.metaData.getString("keyroots");
        } catch (PackageManager.NameNotFoundException error) {
        } catch (NullPointerException error) { }	// à priori meta-data n'a pas été inclus dans le manifest
    }

    // charge et ajoute les altitudes
    // la fonction appelle jusqu'à ce qu'il n'y a plus de point avec une altitude à zero (par demande de 500 points maxi)
    //******************************************************************
    // ALTITUDES
    //******************************************************************

    ParamRunnable raltitude=new ParamRunnable(null) {
        // Callback of each elevation request. It frees the HTTP command and reads the JSON saved
        // to #altitude.txt. On status ok it writes each result's elevation to the matching point:
        // by result index into poi during the POI round (nbprimaltitude -1), and from offset
        // nbprimaltitude into altpoints after that. It then advances the offset and asks
        // updatealtitudessuite for the next batch. A missing file or a JSON error saves the GPX as
        // it stands.
        @Override
        public void run() {
            if (param!=null) ((HTTPCommand)param).set_free();

            JSONObject j= Misc.lirejson("#altitude.txt");
            if (j==null) { savegpxthread(); return; }
            JSONArray resultats;

            try {
                if (j.getString("status").compareToIgnoreCase("ok")==0) {
                    resultats = j.getJSONArray("results");
                    for (int i=0; i<resultats.length(); i++) {
                        JSONObject jo = resultats.getJSONObject(i);
                        double alt=jo.getDouble("elevation");
                        if (nbprimaltitude<0) poi[i].altitude = alt;
                        else altpoints[nbprimaltitude+i].altitude = alt;
                    }
                    // After the POI round, the offset starts at the first track point.
                    if (nbprimaltitude<0) nbprimaltitude=0; else nbprimaltitude+=resultats.length();
                    updatealtitudessuite();
                }
                } catch (JSONException e) { savegpxthread(); }
        }
    };

    /**
     * Issues the next request of the chain. The POI round sends every POI in one URL as lat,lng
     * pairs joined by '|'. Each track round sends at most 500 points encoded as a polyline.
     * Example: 1234 track points give rounds of 500, 500 and 234; the call after that finds the
     * offset at 1234 and saves.
     */
    private void updatealtitudessuite() {
        int i,n;
        String url;

        List<LatLng> path=new ArrayList<>();

        getapikey();

        if (nbprimaltitude<0) {
            // Without POIs, the POI round is skipped by moving straight to the track rounds.
            if (poi==null) { nbprimaltitude=0; updatealtitudessuite(); return; }
            url="https://maps.googleapis.com/maps/api/elevation/json?locations=";
            for (i = 0; i < poi.length; i++) {
                if (i>0) url=url+"|";
                url=url+poi[i].latitude+","+poi[i].longitude;
            }
            HTTPManager.newcommand(false,url+"&key="+API_key,"#altitude.txt","GET",null,false,0,raltitude);
            return;
        }

        // When every track point has been sent, the GPX is saved and the chain ends.
        if (nbprimaltitude>=altpoints.length) { savegpxthread(); return; }
        n=altpoints.length-nbprimaltitude;
        if (n>500) n=500;
        for (i = 0; i < n; i++) path.add(new LatLng(altpoints[nbprimaltitude+i].latitude, altpoints[nbprimaltitude+i].longitude));
        HTTPManager.newcommand(false,"https://maps.googleapis.com/maps/api/elevation/json?locations=enc:"+ PolyUtil.encode(path)+"&key="+API_key,"#altitude.txt","GET",null,false,0,raltitude);
    }

    /**
     * An altitude of exactly 0 counts as missing. POIs and every track point are checked.
     */
    private boolean checkaltitudes() {
        int i,j;

        if (poi!=null) for (i=0; i<poi.length; i++) if (poi[i].altitude==0.) return true;

        // altpoints must already have been filled by GPXaltitudes.
        for (i=0; i<altpoints.length; i++) if (altpoints[i].altitude==0.) return true;

        return false;
    }

    /**
     * Always ends with a save. When any altitude is 0, every POI and every track point is
     * requested again, not only the zero ones.
     */
    public void GPXaltitudes() {
        // Collects every point of every segment into altpoints in file order, single-point
        // segments included; the offsets raltitude uses index this array.
        ArrayList<Waypoint> l=new ArrayList<>();
        if (trk!=null) for (int i = 0; i < trk.length; i++) if (trk[i].seg!=null)
            for (int j=0; j<trk[i].seg.length; j++) if (trk[i].seg[j].wpt!=null) for (Waypoint w : trk[i].seg[j].wpt) l.add(w);
        altpoints=l.toArray(new Waypoint[0]);

        if (!checkaltitudes()) { savegpxthread(); return; }

        // -1 makes the chain start with the POI round.
        nbprimaltitude=-1;
        updatealtitudessuite();
    }

    //******************************************************************
    // conversion en LISTE pour l'affichage
    //******************************************************************

    private boolean canbedisplayed(Waypoint w) {
        // A point with filter data stores it as '#'-separated pairs, whose odd entries hold its
        // value for each filter group. For each group with a non-zero selection, the point is
        // hidden when its value matches an item other than the selected one and other than item 0.
        // Example: items All, Red, Blue with Red selected: a point valued Blue is hidden; Red, All
        // or a value matching no item shows it.
        if (!hasfilters()) return true;
        if (pref.selected==null) return true;
        if (!w.isjsonx()) return true;
        PointX p=new PointX(w.givejson());
        if (p.filters==null) return true;

        int i,j;
        String[] s=p.filters.split("#");
        for (i=0; i<(s.length/2); i++) {
            if (pref.selected[i]==0) continue;
            for (j=0; j<pref.filtres.get(i).items.size(); j++) {
                if (s[i*2+1].equalsIgnoreCase(pref.filtres.get(i).items.get(j)) && j!=pref.selected[i]) {
                    if (j!=0) return false;
                }
            }
        }

        return true;
    }

    // text= titre/text2= description
    private Liste ajoutlistpoi(Waypoint w, String typestr, int etape, boolean filtres, Location here) {
        // Builds one list row, or returns null when filters or visibility hide the point. etape -1
        // marks a POI or start point, whose row shows desc. etape 0 or more shows the distance
        // along the segment in km, plus the distance since the last step when it differs; for
        // example 12345 m prints 12.3 km. Coordinate and altitude lines appear only for one
        // hard-coded package name, while climb shows whenever the altitude is non-zero and etape
        // is set.
        if (filtres && !canbedisplayed(w)) return null;
        if (!w.isvisible()) return null;

        Liste li=new Liste();

        li.text=((w.name!=null)?w.name:typestr);

        if (activity.getPackageName().equalsIgnoreCase("com.brirolio.gpx")) {
            li.text2=activity.getResources().getString(R.string.poi_lat);
            if (w.latitude>0.) li.text2=li.text2+" N:"; else li.text2=li.text2+" S:";
            li.text2=li.text2+String.format("%.5f",w.latitude)+" ------    ";

            li.text2=li.text2+activity.getResources().getString(R.string.poi_lon);
            if (w.longitude>0.) li.text2=li.text2+" E:"; else li.text2=li.text2+" W:";
            li.text2=li.text2+String.format("%.5f",w.longitude)+"\n";
        }
        else li.text2="";

        if (etape>=0) {
            li.text2=li.text2+activity.getResources().getString(R.string.poi_distance)+" "+String.format("%.1f",w.distance/1000.)+" km";
            if (w.distance!=w.distanceetape) li.text2=li.text2+" / "+activity.getResources().getString(R.string.poi_etape)+" "+String.format("%.1f",w.distanceetape/1000.)+" km";
            li.text2=li.text2+"\n";
        }
        else {
            if (w.desc !=null) li.text2=li.text2+w.desc;
        }

        if (w.altitude!=0.) {
            if (activity.getPackageName().equalsIgnoreCase("com.brirolio.gpx"))
                li.text2=li.text2+activity.getResources().getString(R.string.poi_alt)+" "+String.format("%.0f",w.altitude)+"\n";
            if (etape>=0) {
                li.text2=li.text2+activity.getResources().getString(R.string.poi_deniv)+" "+String.format("%.1f",w.denivelee)+" m";
                if (w.denivelee!=w.deniveleeetape) li.text2=li.text2+" / "+activity.getResources().getString(R.string.poi_etape)+" "+String.format("%.1f",w.deniveleeetape)+" m";
            }
        }

        // obj keeps the waypoint, so a tapped row can lead back to its point.
        li.obj=w;
        li.coul=Color.WHITE;
        li.bmpimg=w.displaypicto(this);
        return li;
    }

    /**
     * Exact, case-sensitive name match, unlike findpoi.
     */
    public Waypoint existpoi(String name) {
        if (poi==null) return null;
        for (int i=0; i<poi.length; i++) if (poi[i].name!=null && poi[i].name.compareTo(name)==0) return poi[i];
        return null;
    }

    /**
     * Hides POIs whose name starts with '#' from the map and the lists; loadgpxthread calls this
     * right after parsing.
     */
    public void diesefiltre() {
        if (poi==null) return;

        for (int i=0; i<poi.length; i++) if (poi[i].name!=null && poi[i].name.startsWith("#")) poi[i].visible=Waypoint.INVISIBLE;
    }

    // tri par ordre alphabétique des points d'intérêt
    //   filtre= tenir compte des filtres
    public Liste[] listpoi(boolean filtre, Location monpos, boolean hidefilters) {
        // Returns the POI rows sorted by title, followed by the commented start, middle and end
        // points of each track in file order, unsorted; returns null when no row remains.
        // hidefilters drops POIs whose name starts with '#'. Each POI is inserted before the first
        // row with a greater title, so equal titles keep their file order, and compareTo sorts
        // upper case before lower case.
        int i,j,k;

        List<Liste> rs=new ArrayList<>();
        Liste li;

        // Points d'intérêt
        if (poi !=null) for (i = 0; i< poi.length; i++) {
            if (hidefilters && poi[i].name!=null && poi[i].name.startsWith("#")) continue;
            li= ajoutlistpoi(poi[i],"Point d'intérêt",-1,filtre,monpos);
            if (li==null) continue;
            for (j=0; j<rs.size(); j++) if (li.text.compareTo(rs.get(j).text)<0) { rs.add(j,li); break; }
            if (j==rs.size()) rs.add(li);
        }

        // recherche dans le GPX
        if (trk!=null)
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].wpt==null) continue;
                    if (trk[i].seg[j].wpt.length<1) continue;

                    // POINT DE DEPART
                    if (trk[i].seg[j].wpt[0].hascomment()) {
                        String s=(trk[i].seg[j].wpt[0].name!=null)?trk[i].seg[j].wpt[0].name:"Départ";
                        // Listing a start or end point also sets its typeinfo, the same mark
                        // calcullimites gives segments of two or more points.
                        trk[i].seg[j].wpt[0].typeinfo= Waypoint.DEPART;
                        li= ajoutlistpoi(trk[i].seg[j].wpt[0],s,-1,filtre,monpos);
                        if (li!=null) rs.add(li);
                    }
                    if (trk[i].seg[j].wpt.length>=2) {
                        // POI
                        for (k=1; k<trk[i].seg[j].wpt.length-1; k++) if (trk[i].seg[j].wpt[k].hascomment()) {
                            // A middle point passes its index as etape, so its row shows distances
                            // instead of desc.
                            li= ajoutlistpoi(trk[i].seg[j].wpt[k],"POI",k,filtre,monpos);
                            if (li!=null) rs.add(li);
                        }
                        // POINT D'ARRIVEE
                        k= trk[i].seg[j].wpt.length-1;
                        if (trk[i].seg[j].wpt[k].hascomment()) {
                            String s=(trk[i].seg[j].wpt[k].name!=null)?trk[i].seg[j].wpt[k].name:"Arrivée";
                            trk[i].seg[j].wpt[k].typeinfo= Waypoint.ARRIVEE;
                            li= ajoutlistpoi(trk[i].seg[j].wpt[k],s,k,filtre,monpos);
                            if (li!=null) rs.add(li);
                        }
                    }
                }
        }

        if (rs.size()==0) return null;

        Liste[] t=new Liste[rs.size()];
        for (i=0; i<rs.size(); i++) t[i]=rs.get(i);
        return t;
    }

    public Waypoint findpoi(String name) {
        if (poi==null) return null;
        if (name==null) return null;
        // Case-insensitive; a POI with a null name never matches.
        for (int i=0; i<poi.length; i++) if (name.equalsIgnoreCase(poi[i].name)) return poi[i];
        return null;
    }

    //******************************************************************
    // affichage
    //******************************************************************

    // place les marquers
    public void drawmarkers() {
        // Adds a small marker for each plain middle track point inside the visible map region. The
        // snippet gives the distance from the start, the distance to the end, the altitude and the
        // distances to both neighbours. The first pass counts every point of segments with two or
        // more points in the region, and above NBMAX_MARKERS it returns before drawing. That count
        // includes the points the second pass skips, so the drawn markers always fit the array.
        if (filename==null) return;

        int i, j, k, n = 0;

        // Needs Carte.gmap to be ready; it is read before the null checks on trk.
        LatLngBounds bounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;

        if (trk == null) return;
        if (trk[0].seg == null) return;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg == null) continue;
            if (trk[i].seg.length < 1) continue;
            for (j = 0; j < trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt == null) continue;
                if (trk[i].seg[j].wpt.length <= 1) continue;

                for (k = 0; k < trk[i].seg[j].wpt.length; k++) {
                    LatLng ledepart = new LatLng(trk[i].seg[j].wpt[k].latitude, trk[i].seg[j].wpt[k].longitude);
                    if (bounds.contains(ledepart)) n++;
                }
            }
        }
        if (n>NBMAX_MARKERS) return;

        // TRAITEMENT
        Carte.mapmarkertrace=new Marker[NBMAX_MARKERS];
        for (n=0; n<NBMAX_MARKERS; n++) Carte.mapmarkertrace[n]=null;
        n=0;
        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg == null) continue;
            if (trk[i].seg.length < 1) continue;
            for (j = 0; j < trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt == null) continue;
                if (trk[i].seg[j].wpt.length <= 2) continue;

                for (k = 1; k < trk[i].seg[j].wpt.length-1; k++) {
                    if (trk[i].seg[j].wpt[k].hascomment()) continue;

                    // The id is cleared even for points outside the region, so whichpoint cannot
                    // match a marker from an earlier draw.
                    trk[i].seg[j].wpt[k].markerid=null;

                    LatLng ledepart = new LatLng(trk[i].seg[j].wpt[k].latitude, trk[i].seg[j].wpt[k].longitude);
                    if (bounds.contains(ledepart)) {
                        float d1[] = new float[1], d2[] = new float[1];
                        float cap[] = new float[3];
                        Location.distanceBetween(trk[i].seg[j].wpt[k].latitude, trk[i].seg[j].wpt[k].longitude, trk[i].seg[j].wpt[k - 1].latitude, trk[i].seg[j].wpt[k - 1].longitude, cap);
                        d1[0] = cap[0];
                        Location.distanceBetween(trk[i].seg[j].wpt[k].latitude, trk[i].seg[j].wpt[k].longitude, trk[i].seg[j].wpt[k + 1].latitude, trk[i].seg[j].wpt[k + 1].longitude, cap);
                        d2[0] = cap[0];
                        // The distance to the end is the segment total minus the point's
                        // cumulative distance. Example: a total of 8000 m and a point at 3000 m
                        // give 3.000 km from the start and 5.000 km to the end.
                        String ss="Départ : " + String.format("%.3f", trk[i].seg[j].wpt[k].distance / 1000.) + "km\n" +
                                "Arrivée : " + String.format("%.3f", (trk[i].seg[j].distancetotale - trk[i].seg[j].wpt[k].distance) / 1000.) + "km\n" +
								"Altitude : " + String.format("%.0f", trk[i].seg[j].wpt[k].altitude) + " m\n" +
                        		"Point précédent : " + String.format("%.1f", d1[0]) + "m\nPoint suivant : " + String.format("%.1f", d2[0]) + "m\n";

                        Carte.mapmarkertrace[n]=Carte.gmap.addMarker(new MarkerOptions().title("WayPoint("+k+")").snippet(ss).position(ledepart));
                        Carte.mapmarkertrace[n].setDraggable(markerdraggable);

                        trk[i].seg[j].wpt[k].markerid=Carte.mapmarkertrace[n].getId();

                        // Colour and scale follow the track index modulo 4, so tracks 0 and 4 look
                        // alike.
                        switch (i % 4) {
                            case 0:
                                Carte.markeronmap(Carte.mapmarkertrace[n], 0.2f, null, 0xFFFF0000);
                                break;
                            case 1:
                                Carte.markeronmap(Carte.mapmarkertrace[n], 0.5f, null, 0xFF00FF00);
                                break;
                            case 2:
                                Carte.markeronmap(Carte.mapmarkertrace[n], 0.5f, null, 0xFF0000FF);
                                break;
                            default:
                                Carte.markeronmap(Carte.mapmarkertrace[n], 0.5f, null, 0xFFFF00FF);
                                break;
                        }
                        n++;
                    }
                }
            }
        }
    }

    // pré-calcul des marquers
    public void preparemarkers() {
        // Builds the map icon of every POI and of each track point that drawtraces marks:
        // commented points and the two ends of each segment. changestatus calls this before
        // Carte.resettrace.
        int i, j, k;
        if (filename == null) return;

        if (poi != null) for (k = 0; k < poi.length; k++) poi[k].givemapicon(this);

        if (trk != null)
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg == null) continue;
                if (trk[i].seg.length < 1) continue;
                for (j = 0; j < trk[i].seg.length; j++) {
                    if (trk[i].seg[j].wpt == null) continue;
                    for (k = 0; k < trk[i].seg[j].wpt.length; k++) if (trk[i].seg[j].wpt[k].hascomment() || k==0 || k==(trk[i].seg[j].wpt.length-1)) trk[i].seg[j].wpt[k].givemapicon(this);
                }
            }
    }

    /**
     * champ tags the marker, and later calls with null reuse the tag. While no camera position is
     * known the marker is hidden. Otherwise arrows show from zoom 15, other tagged markers from
     * POI_ZOOM, and markers without a String tag are left unchanged.
     */
    public void drawwithzoom(Marker m,String champ) {
        if (champ!=null) m.setTag(champ);

        if (Carte.campos==null) { m.setVisible(false); return; }
        if (!(m.getTag() instanceof String)) return;
        if (((String)m.getTag()).equalsIgnoreCase("ARROW")) m.setVisible(Carte.campos.zoom>=15);
        else m.setVisible(Carte.campos.zoom>=POI_ZOOM);
    }

    // dessine les lignes et markers
    public void drawtraces(boolean colorperline, boolean applyfilters) {
        // Draws every visible segment of two or more points as a polyline in Carte.mapdir, then a
        // marker in Carte.mapmarker for each shown POI and for each segment's start, end and
        // commented points. When colorperline is set and the only visible segment is on the first
        // track with no colour, that segment is split into pieces of about a hundredth of its
        // points, each piece with the red channel one step higher.
        int i,j,k,instant=0;
        PolylineOptions go = null;
        int coul=0x00FF0000;

        if (filename == null) return;

        if (nbsegs()>0) {
            int nb=0, nb2=0;

            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;

                // Counts the polylines to allocate, with n = (points+98)/100 points per piece.
                // Example: 250 points give n = 3 and (249+3-1)/3+1 = 84 pieces, matching the 84
                // polylines the drawing loop adds for pieces starting at 0, 3 and so on up to 249.
                if (colorperline && i==0 && nbsegs()==1) {
                    int taille, n;
                    taille=trk[0].seg[0].wpt.length; taille--;
                    n=(trk[0].seg[0].wpt.length+98)/100;
                    instant=n;
                    if (n<1) nb++; else nb=nb+(taille+n-1)/n+1;
                    nb=nb+trk[i].seg.length-1;
                } else nb=nb+trk[i].seg.length;
            }

            if (nb!=0) Carte.mapdir=new Polyline[nb];

            nb=0;

            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].visible==0) continue;     // invisible
                    if (trk[i].seg[j].wpt==null) continue;
                    if (trk[i].seg[j].wpt.length<=1) continue;

                    // nb counts every candidate line even when selectedline skips it, so the index
                    // matches the numbering selectedline uses.
                    if (selectedline==-1 || selectedline==nb) {
                        int taille=Misc.givesize(2);
                        // The base width is tripled on the MODE_OTM map, then scaled by
                        // thick. Example: base 6 with thick "1.5" gives 9.
                        if (Carte.mode_carte==Carte.MODE_OTM) taille=taille*3;
                        if (trk[i].seg[j].thick!=null)
                            taille=Math.round(taille * Float.parseFloat(trk[i].seg[j].thick));
                        if (colorperline && i==0 && j==0 && nbsegs()==1 && trk[0].seg[0].color==null) {
                            go=null;
                            coul=0xFF800000;
                            for (nb2 = 0; nb2 < trk[i].seg[j].wpt.length; nb2++) {
                                LatLng monpoint=new LatLng(trk[0].seg[0].wpt[nb2].latitude, trk[0].seg[0].wpt[nb2].longitude);
                                // Each new piece starts at the last point of the previous one, so
                                // the pieces join without gaps; the last piece is added after the
                                // loop.
                                if (nb2%instant==0) {
                                    if (go!=null) {
                                        go.add(monpoint);
                                        Carte.mapdir[nb]=Carte.gmap.addPolyline(go);
                                        Carte.mapdir[nb].setZIndex(4);
                                        nb++;
                                        coul+=0x00010000;
                                    }
                                    go = new PolylineOptions().width(taille).color(coul);
                                }
                                go.add(monpoint);
                            }
                        } else {
                            if (trk[i].seg[j].color!=null) {
                                go=new PolylineOptions().width(taille).color(Color.parseColor(trk[i].seg[j].color));
                            } else {
                                // Uncoloured segments cycle through four colours by their draw
                                // index.
                                switch (nb % 4) {
                                    case 0:
                                        go = new PolylineOptions().width(taille).color(0xFFFF0000);
                                        break;
                                    case 1:
                                        go = new PolylineOptions().width(taille).color(0xFFFFFF00);
                                        break;
                                    case 2:
                                        go = new PolylineOptions().width(taille).color(0xFF0000FF);
                                        break;
                                    default:
                                        go = new PolylineOptions().width(taille).color(0xFFFF00FF);
                                        break;
                                }
                            }
                            for (k=0; k<trk[i].seg[j].wpt.length; k++) {
                                LatLng monpoint=new LatLng(trk[i].seg[j].wpt[k].latitude, trk[i].seg[j].wpt[k].longitude);
                                go.add(monpoint);
                            }
                        }
                        Carte.mapdir[nb] = Carte.gmap.addPolyline(go);
                        // A single line is never clickable; lines become clickable only when more
                        // than one slot exists.
                        if (Carte.mapdir.length>1) Carte.mapdir[nb].setClickable(true);
                        Carte.mapdir[nb].setZIndex(4);
                    }

                    nb++;
                }
            }
        }

        // Sizes Carte.mapmarker: one slot per POI, one per visible single-point segment, and the
        // two ends plus each commented middle point of each longer segment.
        int nb=0;
        if (poi !=null) nb=poi.length;
        if (trk !=null)
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].visible==0) continue;     // invisible
                    if (trk[i].seg[j].wpt==null) continue;
                    if (trk[i].seg[j].wpt.length==1) nb++;
                    if (trk[i].seg[j].wpt.length<2) continue;
                    nb=nb+2;
                    for (k = 1; k < trk[i].seg[j].wpt.length-1; k++)
                        if (trk[i].seg[j].wpt[k].hascomment()) nb++;
                }
            }
        Carte.mapmarker=new Marker[nb];

        nb=0;
        if (poi !=null)
            for (i = 0; i< poi.length; i++) {
                Waypoint w= poi[i];
                if (applyfilters && !canbedisplayed(w)) continue;
                if (!w.isvisible()) { Carte.mapmarker[i]=null; continue; }
                String ss=(w.name!=null)?w.name:"POI";
                String snip=(w.desc !=null)?w.desc :("POI numéro : "+i);
                LatLng monpoint=new LatLng(w.latitude,w.longitude);

                // Editable markers carry a title and a snippet with desc; fixed ones carry only a
                // title and follow zoom visibility.
                if (markerdraggable) Carte.mapmarker[nb]=Carte.gmap.addMarker(new MarkerOptions().title(ss).snippet(ss+"\n"+snip).position(monpoint));
                else {
                    Carte.mapmarker[nb]=Carte.gmap.addMarker(new MarkerOptions().title(ss).position(monpoint));
                    drawwithzoom(Carte.mapmarker[nb],"ZOOM");
                }

                Carte.mapmarker[nb].setDraggable(markerdraggable);
                w.markerid=Carte.mapmarker[nb].getId();

                // In pro edit mode, a POI whose name equals its link gets a walker icon chosen by
                // the km value after 'Distance:' in its desc: under 13 green, under 18 red,
                // otherwise black. The value is parsed only when 'Distance:' is not at the very
                // start of desc; without a value the icon stays blue. Example: 'Distance:15.2km'
                // gives 15.2 and the red icon.
                if (User.ispro() && status==STATE_EDIT && w.name!=null && w.name.equals(w.link)) {
                    String markname="Mk.pieton-bleu.png";
                    int x1=(w.desc==null)?-1:w.desc.indexOf("Distance:");
                    if (x1 > 0) {
                        String distance = w.desc.substring(x1 + 9);
                        int x2 = distance.indexOf("km");
                        if (x2 > 0) {
                            float kilometers = Float.parseFloat(distance.substring(0, x2));
                            if (kilometers < 13 ) {
                                markname = "Mk.pieton-vert.png";
                            } else if (kilometers < 18) {
                                markname = "Mk.pieton-rouge.png";
                            } else {
                                markname = "Mk.pieton-noir.png";
                            }
                        }
                    }
                    Carte.mapmarker[nb].setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(Misc.loadassetbitmap(markname), Misc.givesize(30), Misc.givesize(42), false)));
                } else {
                    Carte.mapmarker[nb].setIcon(w.givemapicon(this));
                }

                nb++;
            }

        int nb2=0;
        if (trk !=null)
            for (i = 0; i < trk.length; i++) {
                if (trk[i].seg==null) continue;
                if (trk[i].seg.length<1) continue;
                for (j=0; j<trk[i].seg.length; j++) {
                    if (trk[i].seg[j].visible==0) continue;     // invisible
                    if (trk[i].seg[j].wpt==null) continue;
                    // When a line is selected, only its markers are drawn; nb2 counts visible
                    // segments that have points to find it.
                    if (selectedline!=-1 && selectedline!=nb2) { nb2++; continue; }
                    nb2++;
                    for (k=0; k<trk[i].seg[j].wpt.length; k++) {
                        // Only the ends and commented points get markers, the same set
                        // preparemarkers prepares.
                        if (!trk[i].seg[j].wpt[k].hascomment() && k!=0 && k!=(trk[i].seg[j].wpt.length-1)) continue;
                        Waypoint w=trk[i].seg[j].wpt[k];
                        if (applyfilters && !canbedisplayed(w)) continue;
                        // With several visible lines, a loop's end marker is dropped when it lies
                        // within 50 m of its start, so the loop shows one marker where it starts
                        // and ends.
                        if ((k==(trk[i].seg[j].wpt.length-1)) && nbsegs()>1 && w.distancewpt(trk[i].seg[j].wpt[0])<50.) continue;
                        // A ROUTE point draws a direction arrow. It is not draggable and shows only
                        // from zoom 15.
                        if (w.typeinfo==Waypoint.ROUTE) {
                            LatLng monpoint=new LatLng(w.latitude,w.longitude);
                            Carte.mapmarker[nb]=Carte.gmap.addMarker(new MarkerOptions().position(monpoint));
                            w.markerid=Carte.mapmarker[nb].getId();
                            Bitmap bm=Misc.loadassetbitmap("marrow.png");
                            bm = Bitmap.createScaledBitmap(bm, Misc.givesize(30), Misc.givesize(30), false);
                            Carte.mapmarker[nb].setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                            drawwithzoom(Carte.mapmarker[nb],"ARROW");
                            if (k>0) {
                                float direction=(float)SphericalUtil.computeHeading(new LatLng(trk[i].seg[j].wpt[k-1].latitude,trk[i].seg[j].wpt[k-1].longitude),monpoint);
                                // The arrow is rotated to the bearing from the previous point
                                // minus 180 degrees; on a first point it keeps rotation 0.
                                Carte.mapmarker[nb].setRotation(direction-180);
                            }
                        } else {
                            String ss=w.name!=null?w.name:((k==0)?"Départ":((k==(trk[i].seg[j].wpt.length-1))?"Arrivée":"POI"));
                            String snip=w.desc !=null?w.desc :("Point numéro : "+k);
                            LatLng monpoint=new LatLng(w.latitude,w.longitude);

                            if (markerdraggable) Carte.mapmarker[nb]=Carte.gmap.addMarker(new MarkerOptions().title(ss).snippet(ss+"\n"+snip).position(monpoint));
                            else Carte.mapmarker[nb]=Carte.gmap.addMarker(new MarkerOptions().title(ss).position(monpoint));

                            Carte.mapmarker[nb].setDraggable(markerdraggable);
                            w.markerid=Carte.mapmarker[nb].getId();

                            // A start point stays visible at any zoom; other fixed markers follow
                            // POI_ZOOM.
                            if (!markerdraggable && k!=0) drawwithzoom(Carte.mapmarker[nb],"ZOOM");

                            Carte.mapmarker[nb].setIcon(w.givemapicon(this));
                        }
                        nb++;
                    }
                }
            }
    }

    // retourne le WPT correspondant au marker et met à jour memoi et memoj
    public Waypoint whichpoint(Marker marker) {
        // Finds the point whose stored marker id equals the tapped marker's id, POIs first, and
        // records its position for memopoint. Returns null when no point holds that id, for
        // example a marker left from an earlier draw.
        int i, j, k;

        if (poi != null)
            for (i = 0; i < poi.length; i++) if (poi[i].markerid!=null && poi[i].markerid.equals(marker.getId())) { memoi = i; memoj=-1; memok=-1; return poi[i]; }

        if (trk == null) return null;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg == null) continue;
            if (trk[i].seg.length < 1) continue;
            for (j = 0; j < trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt == null) continue;
                if (trk[i].seg[j].wpt.length < 1) continue;

                for (k = 0; k < trk[i].seg[j].wpt.length; k++) {
                    if (trk[i].seg[j].wpt[k].markerid!=null && trk[i].seg[j].wpt[k].markerid.equals(marker.getId())) {
                        memoi = i;
                        memoj=j;
                        memok=k;
                        return trk[i].seg[j].wpt[k];
                    }
                }
            }
        }

        return null;
    }

    public Waypoint memopoint() {
        // Relies on the last call to whichpoint, givelineselected or trackdistance; memoj -1
        // selects a POI.
        if (memoj<0) return poi[memoi];
        else return trk[memoi].seg[memoj].wpt[memok];
    }

    // recherche le point le plus proche à moins de dblemax
    // (POI ou étape commentée d'une trace)
    public Waypoint nearpoint(Location here, float dblemax) {
        // Keeps the closest POI or commented track point that is strictly closer than dblemax
        // metres; each hit lowers the limit to its own distance. Example with a limit of 35: POIs
        // at 30 m and 20 m give the 20 m one, and nothing within 35 m gives null.
        int i, j, k;
        float dist;
        Waypoint wres = null;
        double distmax=dblemax;

        if (poi != null)
            for (i = 0; i < poi.length; i++) {
                dist=poi[i].distance(here);
                if (dist<distmax) { wres = poi[i]; distmax=wres.distance(here); }
            }

        if (trk == null) return wres;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg == null) continue;
            if (trk[i].seg.length < 1) continue;
            for (j = 0; j < trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt == null) continue;
                if (trk[i].seg[j].wpt.length < 1) continue;

                for (k = 0; k < trk[i].seg[j].wpt.length; k++) {
                    if (trk[i].seg[j].wpt[k].hascomment()) {
                        dist=trk[i].seg[j].wpt[k].distance(here);
                        if (dist<distmax) { wres = trk[i].seg[j].wpt[k]; distmax = wres.distance(here); }
                    }
                }
            }
        }

        return wres;
    }

    // retourne TRUE si trouvé et remplis la distance et met à jour memoi et memoj
    public boolean trackdistance(double xx, double yy) {
        // Sets disttrack to the shortest distance from the position to any track point or leg, and
        // memoi, memoj and memok to the nearest point or to the leg's start. distdepart ends as
        // the distance to the first point of the last multi-point segment scanned. Returns true
        // when any segment had points. An exact match on a point returns at once with distance 0.
        int i, j, k;
        float laplusgrosse = -1;
        float distsav[] = new float[3];

        if (optim == null) return false;
        if (trk == null) return false;

        disttrack = 1000000000.0f;
        distdepart = 0;

        for (i = 0; i < trk.length; i++) {
            if (trk[i].seg == null) continue;
            if (trk[i].seg.length < 1) continue;

            for (j = 0; j < trk[i].seg.length; j++) {
                if (trk[i].seg[j].wpt == null) continue;
                if (trk[i].seg[j].wpt.length < 1) continue;

                // A one-point segment only records its position and never lowers disttrack.
                if (trk[i].seg[j].wpt.length == 1) { memoi = i; memoj = j; memok = 0; laplusgrosse = 1000000000.0f; }
                else {
                    float dist, dap, dpb, somme;
                    for (k = 0; k < trk[i].seg[j].wpt.length - 1; k++) {
                        Waypoint a = trk[i].seg[j].wpt[k] , b= trk[i].seg[j].wpt[k+1];

                        Location.distanceBetween(a.latitude,a.longitude,b.latitude,b.longitude,distsav);
                        dist = distsav[0];
                        Location.distanceBetween(xx,yy,a.latitude,a.longitude,distsav);
                        dap=distsav[0];
                        if (k==0) distdepart=distsav[0];
                        if (xx==a.latitude && yy==a.longitude) {     // distance pile au départ
                            disttrack=0;
                            memoi=i;
                            memoj=j;
                            memok=k;
                            return true;
                        }
                        if (distsav[0]<disttrack) {
                            disttrack = distsav[0];
                            memoi = i;
                            memoj = j;
                            memok = k;
                        }
                        Location.distanceBetween(xx,yy,b.latitude,b.longitude,distsav);
                        dpb=distsav[0];
                        somme=dap+dpb;
                        if (xx==b.latitude && yy==b.longitude) {     // distance pile à une étape
                            disttrack=0;
                            memoi=i;
                            memoj=j;
                            memok=k+1;
                            return true;
                        }

                        if (distsav[0]<disttrack) {
                            disttrack = distsav[0];
                            memoi = i;
                            memoj = j;
                            memok = k+1;
                        }
                        // A leg is considered only when the position lies within the leg's
                        // latitude or longitude span and both of its distances to the leg's ends
                        // are no longer than the leg.
                        if ((Math.min(a.latitude ,b.latitude )<=xx && xx<=Math.max(a.latitude ,b.latitude )) ||
                                (Math.min(a.longitude,b.longitude)<=yy && yy<=Math.max(a.longitude,b.longitude))) {
                            // calculate the distance to line (hauteur du triangle issue du point)
                            if (dap<=dist && dpb<=dist ) {
                                double db2=(double)dpb*dpb;
                                // Height of the triangle from the position to the leg. With leg c
                                // = dist, a = dap and b = dpb, the foot of the height lies
                                // (c²+b²−a²)/2c from the far end, and the height is √(b² − that²).
                                // Example: c = 100, a = 60, b = 80 give 64, and √(6400 − 4096) =
                                // 48 m.
                                double lad= Math.sqrt(db2-Math.pow(((double)dist*dist+db2-(double)dap*dap)/(dist*2.0),2.0));
                                if (lad<disttrack) {
                                    disttrack = (float)lad;
                                    memoi = i;
                                    memoj = j;
                                    memok = k;
                                }
                            }
                        }
                        // laplusgrosse keeps only the smallest sum of distances to a leg's ends;
                        // the result uses it only to tell whether any leg or point was seen.
                        if (laplusgrosse < 0 || somme < laplusgrosse) laplusgrosse = somme;
                    }
                }
            }
        }

        return !(laplusgrosse < 0);
    }

    //******************************************************************
    // play
    //******************************************************************

    public void changestatus(int nstatus) {
        // Sets the static status first, then rebuilds the screen for it. Some branches call
        // changestatus again, so status ends as the last state reached.
        status=nstatus;

        switch (nstatus) {
            case STATE_EDIT:
                Carte.gothere=true;
                ScreenAppear.initprevious(Common.mainview);

                Common.clearcontainer(true);
                preparemarkers();
                Carte.resettrace(true);
                Carte.showmapaccessories();
                Carte.showmapmenu();

                ScreenAppear.doanim("fade",Common.mainview);

                Pref.savepreferences(false);
                break;
            case STATE_WALK:     // parcourir
                Carte.gothere=true;
                ScreenAppear.initprevious(Common.mainview);

                // An empty route shows no map; otherwise markers are prepared before resettrace
                // draws them.
                if (gpx.isempty()) { Common.clearcontainer(false); }
                else {
                    Common.clearcontainer(true);
                    preparemarkers();
                    Carte.resettrace(true);
                    if (gpx.hastrack()) Carte.showmapaccessories(); else Carte.hidemapaccessories();
                    // The flag passed to drawmenubar is true only when no nested route is open.
                    Common.drawmenubar(namegpx.size() == 1);
                }

                ScreenAppear.doanim("fade",Common.mainview);
                Pref.savepreferences(false);
                break;
            case STATE_POIWALK:                   // point d'étape
            case STATE_POIWALKFROMLIST:
            case STATE_POIWALKFROMRELIEF:
            case STATE_CREDITS: {
                currentwpt=null;
                System.gc();
                Common.showprogressbar();
                Waypoint wpt;

                if (status==STATE_POIWALK || status==STATE_POIWALKFROMLIST || status==STATE_POIWALKFROMRELIEF) {
                    // A point found by GPS proximity wins over the last tapped one.
                    wpt=(nearwpt!=null)?nearwpt : memopoint();
                    currentwpt = wpt;
                    pointdejavu = true;
                    // A point that loads another route at once launches it instead of opening its
                    // view; break leaves the whole switch.
                    if (wpt.immediategpx()!=null) {
                        launchothergpx(null);
                        break;
                    }
                }
                else wpt=existpoi(Common.CREDITS);

                ScreenAppear.initprevious(Common.mainview);
                Common.clearcontainer(false);
                if (wpt!=null) {
                    // A game is run only for a SEQUENCE point whose link is set and does not end
                    // in ".gpx". Every other point opens its detail view.
                    if ((wpt.link==null || wpt.link.endsWith(".gpx")) || wpt.typeinfo!=Waypoint.SEQUENCE) {

                        Common.viewpoint(wpt);

                        Common.drawmenubar(namegpx.size() == 1);
                    }
                    else {
                        game.initial();
                        Game.setpoi(wpt.name);
                        game.run(wpt.link);
                        if (!game.hasinitsequence() && !game.hasfirstsequence()) Common.drawmenubar(namegpx.size() == 1);
                    }
                }
                else Common.drawmenubar(namegpx.size() == 1); // pour recharger le menu

                ScreenAppear.doanim("fade",Common.mainview);
                break;
            }
            case STATE_LISTPOIWALK: {
                Carte.memopoint();
                // listpoi runs twice: once to test for rows and again to fill the dialog.
                if (listpoi (true,null,true)==null) Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_avis7));
                else {
                    Common.initlistdialog(listpoi(true,null,true));
                    Common.drawmenubar(namegpx.size()==1);
                }
                break;
            }
            case STATE_MENUNEW: {
                Carte.memopoint();
                // Without a track, a compact POI-only route opens its list and any other route
                // opens the map. With a track, a nested route goes straight to the map and a
                // top-level route gets the intro menu.
                if (!hastrack()) {     // on n'a pas de WALK
                    if (ismenu()) changestatus(STATE_LISTPOIWALK);
                    else changestatus(STATE_WALK);
                } else {
                    if (namegpx.size()>1) changestatus(STATE_WALK);
                    else { Pref.savepreferences(false);initintromenunew(); }    // ou première page
                }
                break;
            }
            case STATE_RELIEF: {
                Carte.memopoint();
                Common.showrelief(0, 0, true);
                Common.drawmenubar(namegpx.size() == 1);
                break;
            }
            case STATE_ENDING:      // fin du jeu
                break;
        }
    }

    // lance un autre parcours (contenu dans le point d'intérêt)
    public void launchothergpx(String ss) {
        // Opens the route named by ss, or by the current point when ss is null. 'CODE@?' asks the
        // user for a code first. Otherwise ss is a '/'-separated path whose last part, minus its
        // 4-character extension, names the zip. A local zip opens directly and a zip in assets is
        // copied out first. Otherwise the first part must be 'CODE@' plus a key, which
        // Parcours.checkcodeuser checks. Example: 'CODE@k/5/walk.gpx' gives zip walk, key k and
        // limit 5; with only two parts the limit is 100.
        if (ss==null) {
            ss=currentwpt.toloadgpx();
            if (ss==null) {
                String ch=currentwpt.immediategpx();
                runloadedzipparcours((ch==null)?currentwpt.link:ch);
                return;
            }
        }

        if (ss.startsWith("CODE@?")) {
            Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis5),"\n"+Misc.activity.getResources().getString(R.string.txt_main3),
                    2,"",Misc.activity.getResources().getString(R.string.txt_avis6),
                    new ParamRunnable(null) {@Override public void run() {
                        String p=(String)param;
                        GestionParcours.recorddemand(p);
                        Parcours.checkcodeuser(p, 100,false,new ParamRunnable(null) {@Override public void run() {
                            runloadedzipparcours(Parcours.parcoursnouv.name);
                        }}, null,Misc.activity.getResources().getString(R.string.txt_main5),Misc.activity.getResources().getString(R.string.txt_avis3),Misc.activity.getResources().getString(R.string.txt_avis2),Misc.activity.getResources().getString(R.string.txt_avis2));
                    }},null,null);
            return;
        }

        String[] tt=ss.split("/");
        String ff=tt[tt.length-1];
        ff=ff.substring(0,ff.length()-4);
        if (Misc.givefile(ff+".zip").exists()) runloadedzipparcours(ff);
        else if (Misc.existfileinasset(ff+".zip")) {
            Misc.copyfromasset(ff+".zip",Misc.givefile(ff+".zip"));
            runloadedzipparcours(ff);
        }
        else {
            String cle=tt[0];
            // A path with no code prefix and no zip available does nothing.
            if (!cle.startsWith("CODE@")) return;
            cle=cle.substring(5);
            int maxnumber=100;
            if (tt.length>2) maxnumber=Integer.valueOf(tt[1]);

            GestionParcours.recorddemand(cle);
            String finalFf = ff;
            Parcours.checkcodeuser(cle, maxnumber,false,new ParamRunnable(null) {@Override public void run() {
                Parcours p=(Parcours)param;
                int i,j=0;
                ArrayList<Parcours> lst=Parcours.loadall();
                // In generic mode the new route becomes a child of choosenparcours unless a child
                // of that name already exists, and the list is saved; otherwise the route is
                // appended to the saved list.
                if (GPX.generic) {
                    lab: for (i=0; i<lst.size(); i++) {
                        if (lst.get(i).name.equals(choosenparcours.name)) {
                            if (choosenparcours.child!=null) for (j=0; j<choosenparcours.child.size(); j++) if (choosenparcours.child.get(j).name.equals(p.name)) break lab;
                            if (choosenparcours.child==null) choosenparcours.child=new ArrayList<>();
                            choosenparcours.child.add(p);
                            lst.remove(i); lst.add(i,choosenparcours); // modifié en mémoire
                            Parcours.saveall(lst); // modifié dans sauve
                            break lab;
                        }
                    }
                } else {
                    lst.add(p);
                    Parcours.saveall(lst);
                }
                GPX.runloadedzipparcours(finalFf);}
            },null,Misc.activity.getResources().getString(R.string.txt_main5),Misc.activity.getResources().getString(R.string.txt_avis3),Misc.activity.getResources().getString(R.string.txt_avis2),Misc.activity.getResources().getString(R.string.txt_avis2));
        }
    }

    /**
     * Leaves a nested route: stops its game, pops it from namegpx and reloads the parent. When the
     * current preferences' modecarte is negative, the parent GPX is parsed again at once.
     * Otherwise cached tiles are deleted, and the parent zip is unzipped again if it holds tiles.
     */
    private void decrootgpx() {
        String ss;

        if (!game.isempty()) game.forceend();

        // The root route is never popped.
        if (namegpx.size()>1) namegpx.remove(namegpx.size()-1);       // supprime le GPX
        if (gpx.pref.modecarte<0) { loadgpxthread(STATE_WALK); return; }    // lance le suivant

        Misc.deletefiledir(Misc.givefile("tiles"));
        ss=namegpx.get(namegpx.size()-1);
        if (Misc.tileinzip(Misc.givefile(ss+".zip"))) loadzipthread(STATE_WALK);
        else loadgpxthread(STATE_WALK);       // lance le suivant
    }

    //******************************************************************
    // chargement des GPX
    //******************************************************************

    // charge un nouveau gpx
    public static void runloadedzipparcours(String ss) {
        // Pushes the route name, without '.gpx', onto namegpx, clears the tiles folder off the UI
        // thread when the zip holds tiles, and then continues with loadzipthread(-1) on the UI
        // thread.
        Common.showprogressbar();
        if (ss.endsWith(".gpx")) ss=ss.substring(0,ss.length()-4);
        namegpx.add(ss);
        String finalSs = ss;
        new Thread(new Runnable() {public void run() {
            if (Misc.tileinzip(Misc.givefile(finalSs+".zip"))) Misc.deletefiledir(Misc.givefile("tiles"));
            activity.runOnUiThread(new Runnable() {public void run() { loadzipthread(-1); }});
        }}).start();
    }

    /**
     * Unzips the current route on a worker thread, plus a companion file named after the zip with
     * 'x' appended when one exists; the flag passed to Misc.unzip differs for nested routes. It
     * then picks the next state: MENUNEW for a nested route, FIRSTPAGE when etat is negative,
     * otherwise etat.
     */
    public static void loadzipthread(int etat) {
        Common.showprogressbar();
        new Thread(new Runnable() {public void run() {
            File ff=Misc.givefile(namegpx.get(namegpx.size()-1)+".zip");
            if (namegpx.size()>1) Misc.unzip(ff,false); else Misc.unzip(ff,true);
            if (Misc.givefile(ff.getName()+"x").exists()) Misc.unzip(Misc.givefile(ff.getName()+"x"),true);
            activity.runOnUiThread(new Runnable() {public void run() {
                if (namegpx.size()>1) loadgpxthread(STATE_MENUNEW);
                else if (etat<0) loadgpxthread(STATE_FIRSTPAGE);
                else loadgpxthread(etat);
            }});
	}}).start();
    }

    // charge le GPX à partir du nom contenu dans namegpx
    public static void loadgpxthread(int nstatus) {
        // Replaces the static gpx with a fresh instance for the top name in namegpx and parses it
        // on a worker thread. Then, on the UI thread, it loads the route's game and opens either
        // the editor or the play path. A missing file closes the progress dialog and leaves gpx
        // with a null filename.
        status=nstatus;

        int nb=namegpx.size();
        String ff = namegpx.get(nb-1);

        gpx =new GPX();
        // datagpx holds the file text, which is why the worker calls GPXload(null).
        gpx.datagpx=Misc.lirefichierexterne(Misc.givefile(ff+".gpx"));
        if (gpx.datagpx==null) {
            Misc.closeprogressdialog();
            gpx.filename=null;
            if (status==STATE_EDIT) RSPro.loadgpx(null);
            return;
        }

        Common.showprogressbar();

        gpx.filename=ff+".gpx";

        gpx.thread=new Thread(new Runnable() {
        public void run() {
            gpx.GPXload(null);
            gpx.diesefiltre();

	        activity.runOnUiThread(new Runnable() {
            public void run() {
                game =Game.load(gpx.filename);

                if (nstatus== STATE_EDIT) {
                    Misc.closeprogressdialog();
                    gpx.pref.filesdir=gpx.filename.substring(0,gpx.filename.length()-4);
                    // calcullimites runs again here after GPXload. With neither track nor POIs,
                    // the camera goes to the last known location, or to fixed coordinates before
                    // any fix, at zoom 14.
                    gpx.calcullimites();
                    if (gpx.trk==null && gpx.poi==null) {
						double x0,y0;
						if (MiscLocation.givelastlocation()==null) { x0=46.7; y0=2.5; } // centre France si localisation par encore fait
						else { x0=MiscLocation.givelastlocation().getLatitude(); y0=MiscLocation.givelastlocation().getLongitude(); }
                        Carte.gotopoint(x0,y0,14,0, 2);
                    }
                    else Carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom, 0, 2);
                    gpx.changestatus(STATE_EDIT);
                }
                else {
                    gpx.markerdraggable = false;
                    // A route without points whose game has a first sequence starts the game
                    // without the map. Otherwise the map is initialised inside the permission
                    // callback, which is registered before checkGPS is called.
                    if (gpx.poi == null && gpx.trk == null && game.hasfirstsequence()) gpx.playgame(); else {
                        MiscPermission.initcallback(() -> {
                            Carte.initmap(new Runnable() {
                            @Override
                            public void run() {
                                if (Carte.tileOverlay!=null) Carte.tileOverlay.clearTileCache();
                                Carte.restrictedmode(game.hasfirstsequence(), true);
                                Carte.resettrace(true);   // dessine le GPX
                                Carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom, 0, 2);
                                gpx.playgame();
                            }
                        });
                        });
                        Misc.miscpermission.checkGPS();

                    }
                }
		    }
        });
        }
        });

        gpx.thread.start();
    }

    //******************************************************************
    // context
    //******************************************************************

    // retourne TRUE si en cliquant sur la flèche du menu, cela fait quelque chose
    public boolean backarrow(boolean force) {
        // Returns true when the back press was handled. Credits, relief and detail views go back
        // to the screen they came from. A top-level walk or list goes back to the menu unless the
        // route is menu-like or has no track. Without force, a game may take the press through its
        // backpress sequence, and a nested route is left through decrootgpx.
        if (namegpx.size()==0) return false;

        if (status==STATE_CREDITS) { Common.closeviewpoi(); changestatus(STATE_MENUNEW); return true; }
        if (status== STATE_RELIEF) { if (Common.getbottomparams()==Common.COMMON_NOBAR) changestatus(STATE_EDIT); else changestatus(STATE_MENUNEW); return true; }

        // Applies only to the top route, and only while the game is empty or isrunningall is
        // false.
        if ((status==STATE_WALK || status== STATE_LISTPOIWALK) && (game.isempty() || !game.isrunningall())) if (namegpx.size()==1) {
            if (status== STATE_LISTPOIWALK && (ismenu() || !hastrack())) return false;
            if (status== STATE_WALK && (ismenu() || !hastrack())) return false;
            if (status== STATE_WALK) Carte.memopoint();
            changestatus(STATE_MENUNEW);
            return true;
        }

        if (status==STATE_POIWALK) { Common.closeviewpoi(); changestatus(STATE_WALK); return true; }
        if (status== STATE_POIWALKFROMLIST) { Common.closeviewpoi(); changestatus(STATE_LISTPOIWALK); return true; }
        if (status== STATE_POIWALKFROMRELIEF) { Common.closeviewpoi(); changestatus(STATE_RELIEF); return true; }

        if (!force) {
            if (namegpx.size()==1) {
                if (!game.isempty() && (game.hasinitsequence() || game.hasfirstsequence()) && game.hasbacksequence()) {
                    // A finished game leaves the press to the caller.
                    if (game.isfinished()) return false;
                    game.runseqalone("backpress", null);
                    return true;
                }
            }
            else {
                if (game.isempty() || (!game.hasinitsequence() && !game.hasfirstsequence())) {
                    decrootgpx();
                    return true;
                }
                if (!game.hasbacksequence() && namegpx.size()==1) {        // arrêt du jeu si on a pas de sequence en cours
                    Alert.alerte(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main7),2,new ParamRunnable(null) { @Override public void run() { decrootgpx(); }},null);
                    return true;
                }
                if (game.isrunning()) {
                    if (game.hasbacksequence()) game.runseqalone("backpress", null);
                    else decrootgpx();
                    return true;
                }
                decrootgpx();
                return true;
            }
        }
        return false;
    }

    private void play() {

        // playdone lets only the first of the intro's tap and timer go on.
        if (playdone) return; else playdone=true;
        status= STATE_MENUNEW;
        playgame();
    }

    public void playgame() {
            // Orientation comes first: a game with a first sequence that is not in phone format
            // needs landscape, and everything else needs portrait. When the screen is in the other
            // orientation, the method only requests the change and returns, so nothing below runs
            // in that call. Then an init sequence or a first sequence starts on the walk screen;
            // without either, the menu opens.
            if (status== STATE_FIRSTPAGE) { initintrowalk(); return; }
            if (game !=null && !game.isempty() && game.hasfirstsequence()) {
                if (game.isphoneformat()) {
                    int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return; // force le portrait
                    }
                }
                else {
                    int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return; // force le paysage
                    }
                }
            } else {
                int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return; // force le portrait
                }
        }

        if (game !=null && !game.isempty()) {
            if (game.hasinitsequence()) {
                changestatus(STATE_WALK);
                game.initial();
                return;
            }
            if (game.hasfirstsequence()) { changestatus(STATE_WALK); game.run(null); return; }

            // A game with neither sequence has its background removed before the menu opens.
            Common.removebackgroundgame();
        }

        changestatus(STATE_MENUNEW);
    }

    /**
     * Stops a running game and marks the end state. In landscape it only requests portrait and
     * returns. For the two package names it checks, and with no nested route, runattheend runs
     * instead of closing the app; otherwise, or when the package lookup fails, the app closes.
     */
    public void endmodule() {    // arrêt du GPX
        if (game!=null && !game.isempty() && game.isrunning()) game.forceend();

        status= STATE_ENDING;

        int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return; // force le portrait
        }

        try {
            PackageInfo pinfo= activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            if ((pinfo.packageName.equalsIgnoreCase("com.brirolio.gpx2") || pinfo.packageName.equalsIgnoreCase("com.brirolio.gamesmart")) && namegpx.size()<=1) { ScreenAppear.initprevious(Common.mainview); if (runattheend!=null) runattheend.run(); return; }
        } catch (PackageManager.NameNotFoundException e) { }

        Misc.closeapp();
    }

    //******************************************************************
    // page intro
    //******************************************************************

    private void initintrowalk() {
        // Without background.jpg and logo.png the intro is skipped. Otherwise the title from
        // choosenparcours.getcompany() is shown, and both a tap and a 3000 ms timer call play,
        // which goes on only once because playdone is cleared here.
        String title;

        playdone=false;

        title=Misc.getlanguage(choosenparcours.getcompany(),null);
        if (!Misc.existfile("background.jpg") && !Misc.existfile("logo.png")) play();
        else {
            if (generic) ScreenAppear.initprevious(Common.mainview);
            Common.clearcontainer(false);
            Common.mainview.setBackgroundColor(0xFFFFFFFF);

            Common.initintrowalk(title);

            Common.mainview.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v) { play(); } });

            new Handler().postDelayed(new Runnable() { @Override public void run() {play();} }, 3000);
            if (generic) ScreenAppear.doanim("right", Common.mainview);
        }
    }

    //******************************************************************
    // page principale
    //******************************************************************

    private void initintromenunew() {
        // Three buttons lead to the walk map, the POI list and, only when the route has a track,
        // the relief view. nearwpt is cleared before walking, so an earlier proximity hit is not
        // reused.
        Common.mainview.setBackgroundColor(0xFFFFFFFF);
        ScreenAppear.initprevious(Common.mainview);
        Common.clearcontainer(false);

        Common.initintromenunew();

        Common.mainview.findViewById(R.id.parcours).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nearwpt=null;
            changestatus(GPX.STATE_WALK);
        }
    });
        Common.mainview.findViewById(R.id.poi).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changestatus(GPX.STATE_LISTPOIWALK);
        }
    });
        Common.mainview.findViewById(R.id.relief).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gpx.hastrack()) { changestatus(GPX.STATE_RELIEF); }
        }
    });

        Common.drawmenubar(namegpx.size()==1);

        ScreenAppear.doanim("fade",Common.mainview);
    }

    //******************************************************************
    // UPDATE
    //******************************************************************

    public void updateUI(Location here, boolean canstart) {
        // Handles a new position. First, while following or compass mode is on, it keeps the
        // camera on the user, moving it when the position leaves the view or the compass is on.
        // Then, on the walk screen, it opens the detail view of a point within 35 m. On that view
        // it returns to the walk once the user is more than 50 × 1.4 = 70 m away, so entering and
        // leaving use different radii.
        float delta=50;

        if (gpx!=null && gpx.isreadytouse() && gpx.hastrack() && Carte.campos!=null && (Common.options.followgps || Carte.compasson) && status==STATE_WALK &&  Carte.nointeract())
        {
            LatLngBounds bounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
            LatLng ledepart = new LatLng(here.getLatitude(), here.getLongitude());

            if (!bounds.contains(ledepart) || Carte.compasson) {
                CameraPosition cp0=Carte.gmap.getCameraPosition();
                // Keeps zoom, tilt and bearing and only recentres the camera.
                CameraPosition cp= new CameraPosition(ledepart, Carte.campos.zoom,cp0.tilt,cp0.bearing);
                Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            }
        }

        if (status==GPX.STATE_WALK) {
            if (!Carte.ismaploaded()) return;
            if (!Common.options.poiauto) return;
            // No automatic points are opened while a game is in front.
            if (game.isrunning() || game.hasfirstsequence() || game.hasinitsequence()) return;     // un jeu est devant? on quitte

            if (gpx.hastrack()) {
                Waypoint wpt= gpx.nearpoint(here,35.f);
                // The same point does not trigger again until another point has been found.
                if (wpt==null || wpt==gpx.nearwpt) return;

                Carte.memopoint();
                gpx.nearwpt =wpt;
                gpx.currentwpt =nearwpt;
                // status changes even when canstart is false; in that case the view is not opened
                // and pointdejavu is cleared.
                status= GPX.STATE_POIWALK;
                if (Common.options.sonok) Misc.lanceson("ajout.mp3",true);
                if (canstart) {
                    changestatus(GPX.STATE_POIWALK);
                    nearwpt.alreadyseen=true;
                } else pointdejavu=false;
            }
            return;
        }

        if (status==GPX.STATE_POIWALK && nearwpt!=null && !game.isrunning() && !game.hasinitsequence() && !game.hasfirstsequence()) {
            if (gpx.hastrack()) {
                Waypoint wpt= gpx.nearpoint(here,35.f);
                // When no other point is closer, the view stays open until the distance passes 70
                // m.
                if (wpt==null || wpt==nearwpt) {
                    if (nearwpt.distance(here)>delta*1.4f) {
                        Common.closeviewpoi();
                        changestatus(GPX.STATE_WALK);
                    }
                    return;
                }

                nearwpt=wpt;
                currentwpt=wpt;
                if (Common.options.sonok) Misc.lanceson("ajout.mp3",true);
                if (canstart) {
                    changestatus(GPX.STATE_POIWALK);
                    nearwpt.alreadyseen=true;
                } else pointdejavu=false;
                return;
            }
        }
    }
}
