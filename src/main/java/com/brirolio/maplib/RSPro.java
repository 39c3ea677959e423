/*
 * Runs a map-based GPX editing session: it copies marker assets, sets up the map, then wires an
 * overflow menu whose items load, save, create or edit a track, sync it with a cloud store, or
 * show info and map-type popups. The cloud push and pull each chain authenticate, list cloud
 * files, then download and (for push) upload, through nested callbacks that share one progress
 * dialog, which the last callback closes. The POI editor works on a waypoint held in a static
 * field: createPOI or editPOI sets it, preparePOI draws the form, up to three photo names live in
 * a PointX beside it, and validerpoi writes them back into the waypoint comment. All state is
 * static and the editing methods read views of the form on screen, so they only work while that
 * form is shown.
 */
package com.brirolio.maplib;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import androidx.core.content.res.ResourcesCompat;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.Cloud;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.User;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the session, the open popup and the POI being edited are
 * process-wide and one of each exists at a time.
 */
public class RSPro {

    /**
     * Folder prefix for track files, with photos in its images subfolder; it is 11 characters
     * long, so with the trailing slash the prefix is 12.
     */
    public static final String DIRBASE = "allmytracks";

    /**
     * Entry point of the session; the map is initialised last and initafter runs once it is ready.
     */
    public static void initrsprosession() {
        // An IOException while listing the assets ends the copy loop silently, leaving whatever
        // was already copied in place.
        try {
            // Each asset whose name starts with the prefix is copied to a file of the same name;
            // the copy happens on every session start.
            for (String filename : Misc.activity.getAssets().list("")) {
                if (filename.startsWith("mkr-"))
                    Misc.copyfromasset(filename, Misc.givefile(filename));
            }
        } catch (IOException ignored){
        }

        // The bottom bar is hidden and GPS following is turned off before the map starts, so the
        // map stays where the user moves it while editing.
        Common.setbottomparams(Common.COMMON_NOBAR);
        Common.options.followgps = false;
        // The map type comes from the saved preferences; initafter reads it again after the map is
        // ready.
        Carte.mode_carte = Pref.edit_carto();
        Carte.initmap(initafter);
    }

    /**
     * Callback run by Carte.initmap once the map is ready; it attaches the menu and loads the
     * track whose name was saved in the preferences.
     */
    private static Runnable initafter = new Runnable() {
        public void run() {
            // The passed true clears the container; preparePOI clears it with false, and the POI
            // buttons call this with true again when the editor closes.
            Common.clearcontainer(true);

            Carte.flmenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(Misc.activity, v);
                    // setForceShowIcon exists only from Android Q (API 29), so older devices show
                    // the menu without icons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        popup.setForceShowIcon(true);
                    }
                    // Each click builds a new PopupMenu, and every item goes to MyonMenuItemClick.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            return MyonMenuItemClick(item);
                        }
                    });
                    popup.inflate(R.menu.activity_main_drawer);
                    popup.show();
                }
            });

            // Marker drawing is enabled before the GPX loads, so its points are drawn with
            // markers.
            Carte.drawmarkers = true;
            String namegpx = Pref.edit_gpxname();
            Carte.mode_carte = Pref.edit_carto();
            // A saved name not ending in .gpx, or null, makes loadgpx start a new empty track
            // instead.
            loadgpx(namegpx);
        }
    };

    /**
     * Plays a click sound, then dispatches on the item id; every path returns true, so the click
     * always counts as handled.
     */
    public static boolean MyonMenuItemClick(MenuItem item) {
        Misc.lanceson("clic.mp3", true);
        int id = item.getItemId();
        // The chooser is limited to .gpx files under DIRBASE, and its result goes straight to
        // loadgpx.
        if (id == R.id.nav_load) {
            ChooseFile.dirbase = DIRBASE;
            ChooseFile.init(".gpx", "*/*", Misc.activity.getResources().getString(R.string.choose_2), Misc.activity.getResources().getString(R.string.choose_1));
            ChooseFile.run(new Runnable() {
                public void run() {
                    loadgpx(ChooseFile.getresult());
                }
            }, null, null);
        } else if (id == R.id.nav_save) {
            String name = GPX.gpx.filename;
            // Strips the 12-character folder prefix plus slash, so "allmytracks/walk.gpx" is
            // offered as "walk.gpx" in the input box.
            if (name.startsWith(DIRBASE))
                name = name.substring(12);
            // The current point is stored before the dialog opens; the OK action reduces the track
            // and computes its altitudes.
            Carte.memopoint();
            Alert.initboutons(null, null, "");
            Alert.alertesaisie("Message", "\nNom de fichier", 2,
                    name, "Input", new ParamRunnable(null) {
                        public void run() {
                            GPX.gpx.GPXreduce();
                            GPX.gpx.GPXaltitudes();
                        }
                    }, new ParamRunnable(null) {
                        public void run() {
                        }
                    }, null);
        } else if (id == R.id.nav2_new) {
            // Asks for confirmation first; only OK calls loadgpx(null), which replaces the current
            // track with an empty one.
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), "Créer un nouveau GPX ?", 2,
                    new ParamRunnable(null) {
                        public void run() {
                            loadgpx(null);
                        }
                    }, null);
        } else if (id == R.id.nav2_record) {
            GPX.gpx.changestatus(GPX.STATE_EDIT);
        } else if (id == R.id.nav_push) {
            sync();
        } else if (id == R.id.nav_pull) {
            pull();
        } else if (id == R.id.nav2_profil) {
            Carte.memopoint();
            // The relief (profile) state is entered only when the GPX has a track; the point is
            // stored either way.
            if (GPX.gpx.hastrack())
                GPX.gpx.changestatus(GPX.STATE_RELIEF);
        } else if (id == R.id.action_info) {
            // With no GPX loaded the menu shows no info popup at all.
            if (GPX.gpx == null)
                return true;
            String txt = "";
            if (Carte.campos != null) {
                String position;
                // A whole zoom prints with no decimals, any other with two: 12.0 gives "Z:12" and
                // 12.5 gives "Z:12.50".
                if (Carte.campos.zoom % 1 == 0)
                    position = String.format("Z:%d", (int) Math.floor(Carte.campos.zoom));
                else
                    position = String.format("Z:%.2f", Carte.campos.zoom);

                // Latitude exactly 0 falls to the S branch, and longitude exactly 0 to W.
                if (Carte.campos.target.latitude > 0)
                    position += " / N";
                else
                    position += " / S";
                position += String.format(":%.3f", Math.abs(Carte.campos.target.latitude));
                if (Carte.campos.target.longitude > 0)
                    position += " / E:";
                else
                    position += " / W:";
                // The hemisphere letter carries the sign, so values print unsigned: zoom 10 at
                // (45.5, -73.6) gives "Z:10 / N:45.500 / W:73.600".
                position += String.format("%.3f", Math.abs(Carte.campos.target.longitude));
                txt += position;
            }
            // The line breaks are HTML, as popupaide hands the text to the popup as HTML content.
            txt = "<br>" + txt + "<br><br>";
            popupaide("Infos", null, txt, true);

        } else if (id == R.id.action_options) {
            popupoptions();
        } else if (id == R.id.action_params) {
            Common.popupsettings();
        }

        return true;
    }

    /**
     * Shared by both popups; the options OK listener reads this field when clicked, so it acts on
     * the popup most recently opened.
     */
    private static Popup popup;

    /**
     * Builds an HTML popup from an optional asset file followed by optional extra text; each call
     * replaces the shared popup.
     */
    private static void popupaide(String titre, String assetfile, String txt, boolean scroll) {
        popup = new Popup();
        popup.init(3, null, true, 0, R.drawable.dialog_bgalert, 0);

        String html = "";
        if (assetfile != null) {
            try {
                DataInputStream dataInputStream = new DataInputStream(Misc.activity.getAssets().open(assetfile));
                byte b[] = new byte[2048];
                int n;

                // Reads the asset in 2048-byte chunks decoded as ISO-8859-1; the whole buffer is
                // decoded whatever n is, so the buffer is zeroed after each chunk to keep a short
                // last chunk from repeating bytes of the one before.
                for (n = dataInputStream.read(b, 0, 2048); n > 0; n = dataInputStream.read(b, 0, 2048)) {
                    html += new String(b, "ISO-8859-1");
                    Arrays.fill(b, (byte) 0);
                }
                // On an IOException the file is not closed here and html keeps whatever was read
                // before the error.
                dataInputStream.close();
            } catch (IOException ignored) {
            }
        }
        // The extra text goes after the asset content, so a caller passing only text, as the info
        // item does, gets just that text.
        if (txt != null)
            html += txt;
        popup.titre(titre);
        popup.content(html, scroll);
        popup.execute();
    }
    //fin infos

    private static void popupoptions() {
        popup = new Popup();
        // The options layout holds one radio button per map type; the current type is checked
        // before the popup shows.
        popup.init(4, null, false, R.layout.fragment_options, R.drawable.dialog_bgalert, 0);
        RadioButton bt = null;
        // The modes MODE_NORMAL to MODE_OTM each map to one radio button. MODE_IGN leaves none
        // checked, and any other value checks the normal map.
        switch (Carte.mode_carte) {
            case Carte.MODE_TERRAIN:
                bt = popup.v.findViewById(R.id.radioterrain);
                break;
            case Carte.MODE_SATELLITE:
                bt = popup.v.findViewById(R.id.radiosatellite);
                break;
            case Carte.MODE_OSM:
                bt = popup.v.findViewById(R.id.radiostreet);
                break;
            case Carte.MODE_OCM:
                bt = popup.v.findViewById(R.id.radiocycle);
                break;
            case Carte.MODE_OTM:
                bt = popup.v.findViewById(R.id.radiotopo);
                break;
            case Carte.MODE_IGN:
                bt = null;
                break;
            default:
                bt = popup.v.findViewById(R.id.radionormal);
                break;
        }
        if (bt != null)
            bt.setChecked(true);

        popup.v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If no button is checked, mode_carte keeps its value, so MODE_IGN survives an OK
                // with no choice made.
                if (((RadioButton) popup.v.findViewById(R.id.radionormal)).isChecked())
                    Carte.mode_carte = Carte.MODE_NORMAL;
                if (((RadioButton) popup.v.findViewById(R.id.radioterrain)).isChecked())
                    Carte.mode_carte = Carte.MODE_TERRAIN;
                if (((RadioButton) popup.v.findViewById(R.id.radiosatellite)).isChecked())
                    Carte.mode_carte = Carte.MODE_SATELLITE;
                if (((RadioButton) popup.v.findViewById(R.id.radiostreet)).isChecked())
                    Carte.mode_carte = Carte.MODE_OSM;
                if (((RadioButton) popup.v.findViewById(R.id.radiocycle)).isChecked())
                    Carte.mode_carte = Carte.MODE_OCM;
                if (((RadioButton) popup.v.findViewById(R.id.radiotopo)).isChecked())
                    Carte.mode_carte = Carte.MODE_OTM;
                // After OK the type is saved to preferences, then the map is reinitialised and the
                // trace redrawn so the new tiles and track show together.
                popup.close();
                Pref.savepreferences(false);
                Carte.initmap(null);
                Carte.resettrace(true);
            }
        });
        popup.execute();
    }

    /**
     * Converts a file name into GPX.namegpx, a one-entry list of the path without ".gpx", then
     * loads it in a background thread in edit state.
     */
    public static void loadgpx(String name) {
        // Only names ending in ".gpx" are loaded; null or any other name starts a new track named
        // new.
        if ((name != null) && name.endsWith(".gpx")) {
            GPX.namegpx = new ArrayList<>();
            // Names with or without the folder prefix end the same: "walk.gpx" and
            // "allmytracks/walk.gpx" both give "allmytracks/walk".
            if (name.startsWith(DIRBASE + "/"))
                GPX.namegpx.add(name.substring(0, name.length() - 4));
            else
                GPX.namegpx.add(DIRBASE + "/" + name.substring(0, name.length() - 4));
            GPX.loadgpxthread(GPX.STATE_EDIT);
        } else {
            GPX.namegpx = new ArrayList<>();
            GPX.namegpx.add(DIRBASE + "/new");
            // A new empty GPX is put in place at once, not loaded, and its filename keeps the .gpx
            // extension that the namegpx entry drops.
            GPX.gpx = new GPX();
            GPX.gpx.filename = DIRBASE + "/new.gpx";
            GPX.gpx.changestatus(GPX.STATE_EDIT);
        }
    }

    /**
     * Makes the local folder mirror the cloud: every cloud file is downloaded and each local file
     * with no cloud entry of the same name is deleted.
     */
    private static void pull() {
        Misc.openprogressdialog("Authenticating...");
        // Kept in a final local because the callback runs later, after User.init has cleared the
        // field.
        final String code = User.code;
        Cloud.authenticate(code, new ParamRunnable(null) {
            public void run() {
                // init clears the code, which the next cloud request signs in with again.
                User.init((JSONObject) param);
                User.code = code;
                // An empty token means authentication failed; the dialog is closed and nothing
                // else happens.
                if (User.token.isEmpty()) {
                    Misc.closeprogressdialog();
                    return;
                }
                Misc.msgprogressdialog("Get cloud list files...");
                Cloud.getlistfiles(new ParamRunnable(null) {
                    public void run() {
                        // Every cloud entry is queued whatever its date or local presence; entries
                        // without a "file" string are skipped.
                        final ArrayList<String> tsynctodownload = new ArrayList<>();
                        File d = new File(Misc.activity.getExternalFilesDir(RSPro.DIRBASE), "");
                        File[] files = d.listFiles();
                        JSONArray cloud = Cloud.cloud;
                        //Tous les fichiers de la cloud sont à telecharger
                        for (int j = 0; j < cloud.length(); j++) {
                            try {
                                String name = cloud.getJSONObject(j).getString("file");
                                tsynctodownload.add(name);
                            } catch (JSONException ignored) {

                            }
                        }
                        // Local names are compared with cloud names exactly, so a name in a
                        // different case counts as absent and the local file is deleted.
                        for (int i = 0; i < files.length; i++) {
                            String name = files[i].getName();
                            int j;
                            for (j = 0; j < cloud.length(); j++) {
                                try {
                                    String namecloud = cloud.getJSONObject(j).getString("file");
                                    if (namecloud.equals(name))
                                        break;
                                } catch (JSONException ignored) {
                                }
                            }
                            if (j >= cloud.length()) {
                                //Fichier à detruire car absent de la cloud
                                files[i].delete();
                            }
                        }

                        // The dialog stays open until the download callback runs.
                        Cloud.downloadfiles(RSPro.DIRBASE, tsynctodownload, new ParamRunnable(null) {
                            public void run() {
                                Misc.closeprogressdialog();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Two-way sync: root files missing locally are downloaded, local files as new or newer than
     * the cloud copy and local files unknown to the cloud are uploaded.
     */
    private static void sync() {
        Misc.openprogressdialog("Authenticating...");
        final String code = User.code;
        Cloud.authenticate(code, new ParamRunnable(null) {
            public void run() {
                // init clears the code, which the next cloud request signs in with again.
                User.init((JSONObject) param);
                User.code = code;
                if (User.token.isEmpty()) {
                    Misc.closeprogressdialog();
                    return;
                }
                Misc.msgprogressdialog("Get cloud list files...");
                Cloud.getlistfiles(new ParamRunnable(null) {
                    public void run() {
                        final ArrayList<String> tsynctodownload = new ArrayList<>();
                        final ArrayList<String> tsynctoupload = new ArrayList<>();
                        // The images subfolder is created if missing, so listing it gives a list
                        // and not a missing folder.
                        File d = new File(Misc.activity.getExternalFilesDir(RSPro.DIRBASE), "");
                        File[] files = d.listFiles();
                        d = new File(Misc.activity.getExternalFilesDir(RSPro.DIRBASE), "images");
                        d.mkdirs();
                        File[] imagefiles = d.listFiles();
                        JSONArray cloud = Cloud.cloud;

                        JSONArray jsonall = new JSONArray();
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory())
                                continue;
                            JSONObject json = new JSONObject();
                            try {
                                json.put("name", files[i].getName());
                                json.put("size", files[i].length());
                                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                json.put("date", sdf.format(new Date(files[i].lastModified())));
                            } catch (JSONException ignored) {
                            }
                            jsonall.put(json);
                        }
                        //Test pour chaque file de la cloud si le fichier présent est plus récent
                        for (int j = 0; j < cloud.length(); j++) {
                            try {
                                // Cloud entries under "images" are skipped here, so photos that
                                // exist only in the cloud are never downloaded by sync.
                                JSONObject jsoncloud = cloud.getJSONObject(j);
                                String name = jsoncloud.getString("file");
                                if (name.startsWith("images"))
                                    continue;
                                if (Misc.existfile(DIRBASE + "/" + name)) {
                                    Date dl = new Date(Misc.givefile(DIRBASE + "/" + name).lastModified());
                                    // The pattern ends before the trailing Z, and parse stops at
                                    // that point, so the cloud time is read as local wall-clock
                                    // time.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    Date dc = sdf.parse(jsoncloud.getString("date"));
                                    // Adding the zone offset turns that local reading into the UTC
                                    // instant: in a UTC+2 zone "T12:00:00.000Z" parses as 10:00
                                    // UTC and +7,200,000 ms brings it back to 12:00 UTC.
                                    int offset = TimeZone.getDefault().getOffset(dc.getTime());
                                    dc = new Date(dc.getTime() + offset);//Décalage horaire
                                    // A local file as new as or newer than the cloud copy is
                                    // uploaded; a cloud copy that is strictly newer is put in
                                    // neither list.
                                    if (!dc.after(dl)) {
                                        tsynctoupload.add(name);
                                    }
                                } else {
                                    //Fichier à telecharger car absent du telephone
                                    tsynctodownload.add(name);
                                }
                            } catch (JSONException | ParseException ignored) {
                            }
                        }
                        //Test si chaque fichier local est présent dans la cloud
                        for (int i = 0; i < files.length; i++) {
                            // Only plain files in the root folder are compared; the images folder
                            // is handled by the next loop.
                            if (files[i].isDirectory())
                                continue;
                            String name = files[i].getName();
                            int j;
                            for (j = 0; j < cloud.length(); j++) {
                                try {
                                    String namecloud = cloud.getJSONObject(j).getString("file");
                                    if (namecloud.equals(name))
                                        break;
                                } catch (JSONException ignored) {
                                }
                            }
                            if (j >= cloud.length()) {//Fichier absent de la cloud
                                tsynctoupload.add(name);
                            }
                        }
                        for (int i = 0; i < imagefiles.length; i++) {
                            if (imagefiles[i].isDirectory())
                                continue;
                            String name = "images/" + imagefiles[i].getName();
                            int j;
                            for (j = 0; j < cloud.length(); j++) {
                                try {
                                    String namecloud = cloud.getJSONObject(j).getString("file");
                                    if (namecloud.equals(name))
                                        break;
                                } catch (JSONException ignored) {
                                }
                            }
                            if (j >= cloud.length()) {//Fichier absent de la cloud
                                tsynctoupload.add(name);
                            }
                        }
                        //Synchronisation
                        Cloud.downloadfiles(RSPro.DIRBASE, tsynctodownload, new ParamRunnable(null) {
                            public void run() {
                                // Uploads start only after the downloads report completion, and
                                // the dialog closes after both.
                                Cloud.uploadfiles(RSPro.DIRBASE, tsynctoupload, new ParamRunnable(null) {
                                    public void run() {
                                        Misc.closeprogressdialog();
                                    }
                                });
                            }
                        });

                    }
                });
            }
        });
    }

    //POI
    public static void createPOI(LatLng latLng) {
        // A new waypoint at the tapped position; it has no marker yet, which is how the OK handler
        // knows to add it to the GPX.
        currentwpt = new Waypoint(null);
        currentwpt.latitude = latLng.latitude;
        currentwpt.longitude = latLng.longitude;
        preparePOI();
    }

    /**
     * The waypoint is edited in place, so changes reach the GPX when validated.
     */
    public static void editPOI(Waypoint wpt) {
        currentwpt = wpt;
        preparePOI();
    }

    /**
     * Builds a full-screen POI form over the map with delete, close and OK buttons along the
     * bottom, then fills it from currentwpt.
     */
    private static void preparePOI() {
        Common.clearcontainer(false);

        // The gradient background covers the whole screen, so the map stays hidden until
        // clearcontainer(true) runs.
        FrameLayout view = Common.gradientview(Misc.width, Misc.height,
                R.drawable.ic_map, "© Randosmart");
        Common.mainview.addView(view);

        // The form area starts 52 units from the top and stops 76 above the bottom, leaving a
        // strip for the three buttons; sizes go through Misc.givesize.
        final FrameLayout fl = MiscView.initv(new MiscRect(0, Misc.givesize(52),
                Misc.width,
                Misc.height - Misc.givesize(76)));
        fl.setBackgroundColor(Color.RED);
        view.addView(fl);
        fl.addView(Misc.activity.getLayoutInflater().inflate(R.layout.fragment_post,
                fl, false));

        // Buttons are 80 by 40, 70 from the bottom: OK at width-120, close centred at width/2-40,
        // delete at 40 from the left.
        ivvalid = MiscView.initiv(null,
                new MiscRect(Misc.width - Misc.givesize(120),
                        Misc.height - Misc.givesize(70),
                        Misc.givesize(80),
                        Misc.givesize(40)));
        GradientDrawable bgvalid = new GradientDrawable();
        bgvalid.setCornerRadius(Misc.givesize(8));
        bgvalid.setColor(Common.orangeRScolor);
        ivvalid.setBackground(bgvalid);
        ivvalid.setPadding(Misc.givesize(5), Misc.givesize(5), Misc.givesize(5), Misc.givesize(5));
        ivvalid.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivvalid.setColorFilter(Color.WHITE);

        ivvalid.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.ic_valid, null));
        view.addView(ivvalid);
        ivvalid.setOnClickListener(new View.OnClickListener() {
            // Form values are copied into the waypoint before the editor is torn down. A new
            // waypoint (no marker yet) joins the GPX's POIs.
            public void onClick(View v) {
                validerpoi();
                if (currentwpt.markerid == null) GPX.gpx.ajoutpoi(currentwpt);
                Common.clearcontainer(true);
                Carte.resettrace(true);
            }
        });
        ivclose = MiscView.initiv(null,
                new MiscRect((Misc.width / 2) - Misc.givesize(40),
                        Misc.height - Misc.givesize(70),
                        Misc.givesize(80),
                        Misc.givesize(40)));
        GradientDrawable bgclose = new GradientDrawable();
        bgclose.setCornerRadius(Misc.givesize(8));
        bgclose.setColor(Common.orangeRScolor);
        ivclose.setBackground(bgclose);
        ivclose.setPadding(Misc.givesize(5), Misc.givesize(5), Misc.givesize(5), Misc.givesize(5));
        ivclose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivclose.setColorFilter(Color.WHITE);

        ivclose.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.ic_close, null));
        view.addView(ivclose);
        ivclose.setOnClickListener(new View.OnClickListener() {
            // Close keeps no form edits: the waypoint fields only change through validerpoi.
            public void onClick(View v) {
                Common.clearcontainer(true);
            }
        });

        ivdelete = MiscView.initiv(null,
                new MiscRect(Misc.givesize(40),
                        Misc.height - Misc.givesize(70),
                        Misc.givesize(80),
                        Misc.givesize(40)));
        GradientDrawable bgdelete = new GradientDrawable();
        bgdelete.setCornerRadius(Misc.givesize(8));
        bgdelete.setColor(Common.orangeRScolor);
        ivdelete.setBackground(bgdelete);
        ivdelete.setPadding(Misc.givesize(5), Misc.givesize(5), Misc.givesize(5), Misc.givesize(5));
        ivdelete.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivdelete.setColorFilter(Color.WHITE);

        ivdelete.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.ic_delete, null));
        view.addView(ivdelete);
        ivdelete.setOnClickListener(new View.OnClickListener() {
            // Delete clears the text and photo fields only when the waypoint has a comment; the
            // waypoint itself stays in the GPX.
            public void onClick(View v) {
                if (currentwpt.hascomment()) {
                    currentwpt.name = null;
                    currentwpt.desc = null;
                    currentwpt.link = null;
                    currentwpt.cmt = null;
                }
                Common.clearcontainer(true);
                Carte.resettrace(true);
            }
        });

        // This PointX is a first value; initmodifywpt rebuilds it from the waypoint's JSON when it
        // has one, or by calling createpointx again.
        createpointx();
        initmodifywpt();
    }

    /**
     * Puts the new photo name in the first empty slot and selects it: with photo set and photo2
     * empty the name goes to photo2 and index becomes 1; with all three set, photo3 is
     * overwritten.
     */
    private static void addpicturefile(File file) {
        if (currentpointx == null)
            createpointx();
        if ((currentpointx.photo == null) || currentpointx.photo.isEmpty()) {
            currentpointx.photo = file.getName();
            currentwpt.index = 0;
        } else {
            if ((currentpointx.photo2 == null) || currentpointx.photo2.isEmpty()) {
                currentpointx.photo2 = file.getName();
                currentwpt.index = 1;
            } else {
                currentpointx.photo3 = file.getName();
                currentwpt.index = 2;
            }
        }
        displaypictures();
    }

    /**
     * Redraws the photo viewer for the selected index, the dots and the add button, and resets
     * their click listeners on every call.
     */
    private static void displaypictures() {
        final ImageView img = Common.mainview.findViewById(R.id.vue);

        // The index is clamped to the last existing photo, and to 0 when there are none: with two
        // photos index 2 becomes 1.
        if (currentwpt.index >= nbpictures()) {
            currentwpt.index = nbpictures() - 1;
            if (currentwpt.index < 0)
                currentwpt.index = 0;
        }

        Common.mainview.findViewById(R.id.delphoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nbpictures() > 0)
                    delpicture();
            }
        });

        img.setVisibility(View.VISIBLE);

        // Only the first slot is shown with the dimension-based size; the other two pass 0 by 0 to
        // displayfilename.
        switch (currentwpt.index) {
            case 0:
                int width = Misc.activity.getResources().getDimensionPixelSize(R.dimen.poi_img_width);
                int height = Misc.activity.getResources().getDimensionPixelSize(R.dimen.poi_img_heigth);
                currentwpt.displayfilename(DIRBASE + "/images/" + currentpointx.photo, img,
                        width, height);
                break;
            case 1:
                currentwpt.displayfilename(DIRBASE + "/images/" + currentpointx.photo2, img,
                        0, 0);
                break;
            case 2:
                currentwpt.displayfilename(DIRBASE + "/images/" + currentpointx.photo3, img,
                        0, 0);
                break;
        }
        // Tapping the image takes a photo only when there are none; with photos it does nothing.
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nbpictures() == 0)
                    takepicture();
            }
        });

        final ImageView boule1 = Common.mainview.findViewById(R.id.poiboule1);
        boule1.setVisibility(View.VISIBLE);
        // The first dot is always shown: a free-slot icon with no photo, otherwise drawn at 20
        // when selected and 10 when not.
        if (nbpictures() == 0)
            boule1.setImageDrawable(Misc.resize(R.drawable.btn_free, 10, 0));
        else {
            if (currentwpt.index == 0)
                boule1.setImageDrawable(Misc.resize(R.drawable.btn_, 20, 0));
            else
                boule1.setImageDrawable(Misc.resize(R.drawable.btn_, 10, 0));
        }
        boule1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentwpt.index = 0;
                displaypictures();
            }
        });
        final ImageView boule2 = Common.mainview.findViewById(R.id.poiboule2);
        // The second and third dots appear only when that many photos exist and follow the same
        // 20/10 sizing.
        if (nbpictures() > 1) {
            boule2.setVisibility(View.VISIBLE);
            boule2.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.btn_));
            if (currentwpt.index == 1)
                boule2.setImageDrawable(Misc.resize(R.drawable.btn_, 20, 0));
            else
                boule2.setImageDrawable(Misc.resize(R.drawable.btn_, 10, 0));
            boule2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentwpt.index = 1;
                    displaypictures();
                }
            });
        } else
            boule2.setVisibility(View.GONE);
        final ImageView boule3 = Common.mainview.findViewById(R.id.poiboule3);
        if (nbpictures() > 2) {
            boule3.setVisibility(View.VISIBLE);
            boule3.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.btn_));
            if (currentwpt.index == 2)
                boule3.setImageDrawable(Misc.resize(R.drawable.btn_, 20, 0));
            else
                boule3.setImageDrawable(Misc.resize(R.drawable.btn_, 10, 0));
            boule3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentwpt.index = 2;
                    displaypictures();
                }
            });
        } else
            boule3.setVisibility(View.GONE);

        final ImageView addphoto = Common.mainview.findViewById(R.id.addphoto);
        addphoto.setVisibility(View.VISIBLE);
        // The add button starts the camera only while fewer than three photos are held.
        addphoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nbpictures() < 3)
                    takepicture();
            }
        });
    }

    /**
     * Swaps the form for the photo area, then asks for camera permission; takephoto runs as the
     * permission callback.
     */
    private static void takepicture() {
        Common.mainview.findViewById(R.id.relphoto).setVisibility(View.VISIBLE);
        Common.mainview.findViewById(R.id.llpoi).setVisibility(View.GONE);

        MiscPermission.initcallback(takephoto);
        Misc.miscpermission.checkCamera();
    }

    /**
     * Counts photos by the first empty slot, so a hole after it hides later slots: photo set,
     * photo2 empty and photo3 set gives 1.
     */
    private static int nbpictures() {
        if (currentpointx != null) {
            // Side effect: when the first slot is empty and the second is filled, the second moves
            // into the first. Only photo and photo2 are compacted this way.
            if (((currentpointx.photo == null) || currentpointx.photo.isEmpty())
                    && (currentpointx.photo2 != null) && !currentpointx.photo2.isEmpty()) {
                currentpointx.photo = currentpointx.photo2;
                currentpointx.photo2 = null;
            }
            if ((currentpointx.photo == null) || currentpointx.photo.isEmpty())
                return 0;
            if ((currentpointx.photo2 == null) || currentpointx.photo2.isEmpty())
                return 1;
            if ((currentpointx.photo3 == null) || currentpointx.photo3.isEmpty())
                return 2;
            return 3;
        }

        // With no PointX the count comes from the waypoint comment: text not starting with '#'
        // counts as one picture, as does a '#' comment whose first photo name is non-empty.
        if (currentwpt.cmt != null) {
            if (currentwpt.cmt.charAt(0) != '#')
                return 1;
            if ((currentwpt.hasphotoname(0) != null) && !currentwpt.hasphotoname(0).isEmpty())
                return 1;
        }
        return 0;
    }

    /**
     * Runs once the camera is allowed; the three form buttons are hidden while the camera is
     * shown, and four controls are built for Photo.takepicture.
     */
    private static Runnable takephoto = new Runnable() {
        public void run() {
            ivvalid.setVisibility(View.GONE);
            ivclose.setVisibility(View.GONE);
            ivdelete.setVisibility(View.GONE);
            ImageView vtook = new ImageView(GPX.activity);
            vtook.setScaleType(ImageView.ScaleType.FIT_CENTER);
            vtook.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_snapshot, null));

            ImageView vcycle = new ImageView(GPX.activity);
            vcycle.setScaleType(ImageView.ScaleType.FIT_CENTER);
            vcycle.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_screen, null));

            ImageView vtakevalid = new ImageView(GPX.activity);
            vtakevalid.setScaleType(ImageView.ScaleType.FIT_CENTER);
            vtakevalid.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_checked, null));

            ImageView vtakeclose = new ImageView(GPX.activity);
            vtakeclose.setScaleType(ImageView.ScaleType.FIT_CENTER);
            vtakeclose.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_delete, null));

            // The shot is written to a fixed temporary "#photo.jpg"; the callback restores the
            // form and moves the file into the images folder.
            Photo.takepicture(Misc.activity, Misc.width, Misc.height - Misc.givesize(76),
                    vtook, vcycle, vtakevalid, vtakeclose,
                    null, null,
                    Common.mainview.findViewById(R.id.fphoto),
                    "#photo.jpg", new ParamRunnable(null) {
                        public void run() {
                            ivvalid.setVisibility(View.VISIBLE);
                            ivclose.setVisibility(View.VISIBLE);
                            ivdelete.setVisibility(View.VISIBLE);

                            Common.mainview.findViewById(R.id.relphoto).setVisibility(View.GONE);
                            Common.mainview.findViewById(R.id.llpoi).setVisibility(View.VISIBLE);
                            File imagesdir = Misc.givedir("/" + RSPro.DIRBASE + "/images");
                            imagesdir.mkdirs();
                            // The name is "Rando" plus the date text, with each ':' turned into
                            // '_' so the name holds no colon.
                            String photoname = (RSPro.DIRBASE + "/images/Rando" + Misc.datetostr(new Date(), 0) + ".jpg").replace(':', '_');
                            File f = Misc.givefile(photoname);
                            // The temporary file is copied, then deleted, so the next shot starts
                            // from no temporary file.
                            Misc.copyfile(Misc.givefile("#photo.jpg"), f);
                            Misc.givefile("#photo.jpg").delete();
                            addpicturefile(f);
                        }
                    });
        }
    };

    /**
     * Removes the selected photo and shifts the later ones down: with a, b, c and index 0 the
     * slots become b, c, empty; with index 1 they become a, c, empty.
     */
    private static void delpicture() {
        if (currentpointx == null) {
            // Without a PointX the photo lives in the comment, so clearing the comment removes it.
            if (currentwpt.cmt != null)//Ancien format de gestion des photos
                currentwpt.cmt = null;
            displaypictures();
            return;
        }

        switch (currentwpt.index) {
            case 0:
                currentpointx.photo = currentpointx.photo2;
                currentpointx.photo2 = currentpointx.photo3;
                currentpointx.photo3 = null;
                break;
            case 1:
                currentpointx.photo2 = currentpointx.photo3;
                currentpointx.photo3 = null;
                break;
            case 2:
                currentpointx.photo3 = null;
                break;
        }
        // displaypictures then clamps the index, so deleting the last photo moves the selection
        // back one.
        displaypictures();
    }

    /**
     * Copies the waypoint name and description into the form, treating null as empty, then loads
     * its photos and draws them.
     */
    public static void initmodifywpt() {
        EditText titre;
        titre = Common.mainview.findViewById(R.id.edittitre);
        titre.setEnabled(true);
        if (currentwpt.name != null)
            titre.setText(currentwpt.name);
        else
            titre.setText("");

        EditText comment;
        comment = Common.mainview.findViewById(R.id.editcomment);
        if (currentwpt.desc != null)
            comment.setText(currentwpt.desc);
        else
            comment.setText("");

        // A waypoint holding JSON gives its PointX directly; any other waypoint is parsed from its
        // link or comment by createpointx.
        if (currentwpt.isjsonx())
            currentpointx = new PointX(currentwpt.givejson());
        else
            createpointx();
        displaypictures();
    }

    /**
     * Reads the form back; empty fields give empty strings, not null.
     */
    public static void getdataofpoi() {
        EditText titre;
        titre = Common.mainview.findViewById(R.id.edittitre);
        currentwpt.name = titre.getText().toString();

        EditText comment;
        comment = Common.mainview.findViewById(R.id.editcomment);
        currentwpt.desc = comment.getText().toString();
    }

    /**
     * Fills the photo slots from the waypoint: a link ending in .pdf or starting with http becomes
     * the first photo, otherwise a comment starting with '#' supplies up to three names.
     */
    private static void createpointx() {
        currentpointx = new PointX();
        if (currentwpt.link != null && (currentwpt.link.endsWith(".pdf") || currentwpt.link.startsWith("http")))
            currentpointx.photo = currentwpt.link;
        else if (currentwpt.cmt != null && (currentwpt.cmt.charAt(0) == '#')) {
            currentpointx.photo = currentwpt.hasphotoname(0);
            currentpointx.photo2 = currentwpt.hasphotoname(1);
            currentpointx.photo3 = currentwpt.hasphotoname(2);
        }
    }

    /**
     * Must run while the form is on screen, since it reads the fields first; it then writes the
     * photos into the comment and clears currentpointx.
     */
    public static void validerpoi() {
        getdataofpoi();
        if (currentpointx != null) {
            if (!currentpointx.isempty()) {
                // The comment becomes "##" followed by the PointX JSON in Base64 with no line
                // breaks; an empty PointX clears the comment.
                currentwpt.cmt = "##" + Base64.encodeToString(currentpointx.createjson().toString().getBytes(), Base64.NO_WRAP);
            } else
                currentwpt.cmt = null;
        }
        // A waypoint with any comment is marked NORMAL; without one its typeinfo is left as it
        // was.
        if (currentwpt.hascomment())
            currentwpt.typeinfo = Waypoint.NORMAL;
        // After this, nbpictures and delpicture read photos from the comment until a PointX is
        // built again.
        currentpointx = null;
    }

    /**
     * Shared with takephoto, which hides these three buttons during a shot and shows them again
     * afterwards.
     */
    private static ImageView ivvalid, ivclose, ivdelete;
    /**
     * Waypoint being edited; set by createPOI or editPOI before any other POI method runs.
     */
    private static Waypoint currentwpt;
    /**
     * Up to three photo names for currentwpt; null means they are read from the waypoint comment
     * instead.
     */
    private static PointX currentpointx;
}
