/*
 * Drives the derby sign-in and launch sequence: it collects a login and access code, checks them
 * against a remote list service through a chain of HTTP requests, and then picks, refreshes or
 * downloads the matching route (Parcours) before handing it to GPX for loading. Every request
 * writes its reply to the shared file "#temp.txt", and a matching r-prefixed handler reads and
 * deletes that file on the UI thread before starting the next step. State moves between steps only
 * through the static fields, Game.derbyuser and GPX.choosenparcours. A saved session file lets
 * gestionderby skip the form and go straight to checkandlaunchderby.
 */
package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only controller; the fields below are the state shared by the asynchronous steps, so a
 * step must not run before the fields it reads have been filled.
 */
public class GestionDerby {

    /**
     * Server id of the derby entry. It is 0 when no session is known, and gestionderby only treats
     * a saved session as usable when it is above 0.
     */
    public static int derbyid;
    /**
     * Launch string from the server's "Team" field. launchderby takes the route code from it: the
     * text after its first five characters, up to the next "/".
     */
    public static String derbylaunch;
    public static String derbylogin;
    public static String derbycode;
    private static EditText derbyetlogin;
    private static EditText derbyetcode;

    /**
     * Index in GestionParcours.parcours of the already stored derby route. A negative value means
     * none, so runspecificsuite appends the new route instead of replacing one.
     */
    public static int derbynumparcours;
    /**
     * Route code cut from derbylaunch by launchderby. It is compared case-insensitively with
     * Parcours.code.
     */
    private static String begincode;
    /**
     * Server description of the route, kept between launchderby and the download callback in
     * reloadcode.
     */
    private static Parcours parcoursnouv;
    /**
     * When set, a failed id check in rcheckderbyid closes the app instead of falling back to the
     * locally stored route.
     */
    public static boolean isderbyfamily;
    /**
     * Guards the race in launchderby between the 3-second timeout and the askcodeuser reply, so
     * only the first of them continues the launch.
     */
    private static boolean suitespecificdone = false;
    private static Handler playhandler;
    public static String initmdp = "";
    public static String fbkey;

    //--------------------------------- ROUTINES ---------------------------------------------------

    // SUITE DANS RUNLOADEDPARCOURS --------------------------------------------------------------
    private static void rcheckderbyid() {

        // Reply handler for checkandlaunchderby. It reads the id lookup result from "#temp.txt"
        // and deletes the file before anything else, because the next request reuses the same file
        // name.
        Misc.closeprogressdialog();
        JSONObject derbyuserjson;
        JSONArray derbyuserjsontab = Misc.lirejsontab("#temp.txt");

        Misc.givefile("#temp.txt").delete();

        // A null array means no readable reply. Outside family mode the derby data already stored
        // on the chosen route is used instead, and the first stored route is chosen by default
        // when none is set.
        if (derbyuserjsontab == null) {
            if (isderbyfamily) {
                Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis12), 1, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Misc.closeapp();
                    }
                }, null);
                return;
            }
            if (GPX.choosenparcours == null) GPX.choosenparcours = GestionParcours.parcours.get(0);
            derbyuserjson = GPX.choosenparcours.getderbyparcours();
        } else {
            // An empty list or a first entry that is not an object means the saved id is no longer
            // valid. The saved session is dropped so that the next start shows the login form.
            if ((derbyuserjsontab.length() < 1) || (derbyuserjsontab.optJSONObject(0) == null)) {
                clearderbysession();
                Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Misc.closeapp();
                    }
                }, null);
                return;
            }
            derbyuserjson = derbyuserjsontab.optJSONObject(0);
        }

        // Game.derbyuser carries the user record as JSON text. runspecificsuite reads it back
        // later to fill the route's derby fields.
        Game.derbyuser = derbyuserjson.toString();

        launchderby();
    }

    /**
     * Entry point for a known session: looks up the saved derbyid and continues in rcheckderbyid.
     */
    public static void checkandlaunchderby() {
        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));

        String urldata = "https://www.derbyhost.example/derbylist.php?id=" + derbyid;
        Log.d("DERBY", urldata);

        // The callback releases the HTTPCommand through set_free, then switches to the UI thread,
        // because the handler closes dialogs and may show alerts.
        HTTPManager.newcommand(false, urldata, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rcheckderbyid();
                    }
                });
            }
        });
    }

    /**
     * Loads the route archive <namezip>.zip, which defaults to the chosen route's name. Method 1,
     * reload from the zip, is chosen only when juststart is set and Misc.tileinzip reports true
     * for the archive; the existing "tiles" directory is then deleted first.
     */
    private static void runloadedparcours(String namezip, boolean nolastversion, boolean juststart, int changetempo) {
        File file;
        int method;

        if (namezip == null) namezip = GPX.choosenparcours.name;
        file = Misc.givefile(namezip + ".zip");

        method = (juststart && Misc.tileinzip(file)) ? 1 : 0;
        if (method == 1) Misc.deletefiledir(Misc.givefile("tiles"));

        String namegpx = Misc.findinzip(file,".gpx");

        // Records the GPX name without its 4-character extension: "route.gpx" becomes "route".
        GPX.namegpx.add(namegpx.substring(0, namegpx.length() - 4));

        File filegpx;
        filegpx = Misc.givefile(namegpx);
        // A missing GPX file or a set nolastversion forces a full unzip with loadzipthread(-1),
        // after the previous background and logo images are removed. Both calls in this class pass
        // nolastversion as true, so they always take this branch.
        if ((filegpx == null) || (!filegpx.exists()) || nolastversion) {
            Misc.givefile("background.jpg").delete();
            Misc.givefile("logo.png").delete();
            GPX.loadzipthread(-1);
            return;
        }

        if (method == 1) GPX.loadzipthread(changetempo);
        else GPX.loadgpxthread(changetempo);
    }

    /**
     * Downloads the newer route archive described by parcoursnouv, using its declared size for the
     * progress bar. It then always continues with runspecificsuite, whether or not the download
     * produced a file.
     */
    private static void reloadcode() {

        Misc.openprogressdialogbar(Misc.activity.getResources().getString(R.string.txt_main5));
        HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name + ".zip", "GET", null, false, parcoursnouv.size, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }
                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.closeprogressdialog();

                        // The stored list is changed only if the zip arrived. The new route takes
                        // the slot at derbynumparcours and inherits the derby data of the route it
                        // replaces, and the whole list is saved again.
                        if (Misc.givefile(parcoursnouv.name + ".zip").exists()) {
                            GestionParcours.parcours.remove(derbynumparcours);
                            parcoursnouv.fillderbyparcours(GPX.choosenparcours.getderbyparcours());
                            GestionParcours.parcours.add(derbynumparcours, parcoursnouv);
                            Parcours.saveall(GestionParcours.parcours);
                        }
                        runspecificsuite();
                    }
                });
            }
        });
    }

    /**
     * Continues the launch once the version check is settled. A stored route whose code matches
     * begincode and whose zip is on disk is loaded directly; otherwise Parcours.checkcodeuser
     * fetches the route for begincode.
     */
    private static void runspecificsuite() {
        // Set here as well as in the askcodeuser callback, so that a timeout firing later does not
        // start the suite a second time.
        suitespecificdone = true;

        if (derbynumparcours >= 0) {
            GPX.choosenparcours = GestionParcours.parcours.get(derbynumparcours);

            if (GPX.choosenparcours.code.equalsIgnoreCase(begincode) && Misc.givefile(GPX.choosenparcours.name + ".zip").exists()) {
                runloadedparcours(null, true, true, -1);
                return;
            }
        }

        Parcours.checkcodeuser(begincode, 0,false,new ParamRunnable(null) {
            @Override
            public void run() {
                // On success the returned Parcours gets the derby user record and the launch
                // string, then is appended (no stored slot) or put at derbynumparcours before the
                // list is saved and loaded.
                JSONObject derbyuserjson = Misc.openjson(Game.derbyuser);

                GPX.choosenparcours = (Parcours) param;
                GPX.choosenparcours.fillderbyparcours(derbyuserjson);
                GPX.choosenparcours.Launch = derbylaunch;

                if (derbynumparcours < 0) {
                    // The route list may not exist yet on a first launch.
                    if (GestionParcours.parcours == null) GestionParcours.parcours = new ArrayList<>();
                    GestionParcours.parcours.add(GPX.choosenparcours);
                } else {
                    GestionParcours.parcours.remove(derbynumparcours);
                    GestionParcours.parcours.add(derbynumparcours, GPX.choosenparcours);
                }

                Parcours.saveall(GestionParcours.parcours);

                runloadedparcours(null, true, true, -1);
            }
        },new ParamRunnable(null) {
            @Override
            public void run() {
                // The failure callback ends the activity and the process, so the launch has no
                // retry path.
                Misc.activity.finish();
                System.exit(0);
            }
        },Misc.activity.getResources().getString(R.string.txt_main5),Misc.activity.getResources().getString(R.string.txt_avis3),Misc.activity.getResources().getString(R.string.txt_avis2),Misc.activity.getResources().getString(R.string.txt_avis2));
    }

    /**
     * Picks how to start the derby route. Example: derbylaunch "abcdeR12/x" gives begincode "R12".
     * The launch string must contain a "/" after its fifth character for the substring calls to
     * succeed.
     */
    private static void launchderby() {
        begincode = derbylaunch.substring(5);
        begincode = begincode.substring(0, begincode.indexOf("/"));
        if (derbynumparcours >= 0) {
            GPX.choosenparcours = GestionParcours.parcours.get(derbynumparcours);
            // Only a stored route with the same code is checked for a newer server version; every
            // other case goes straight to runspecificsuite.
            if (GPX.choosenparcours.code.equalsIgnoreCase(begincode)) {

                suitespecificdone = false;
                // Starts a 3-second timeout: if askcodeuser has not answered by then, the launch
                // goes on with the stored route. A reply that arrives later is ignored through
                // suitespecificdone.
                playhandler = new Handler();
                playhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (suitespecificdone) return;
                        runspecificsuite();
                    }
                }, 3000);

                Parcours.askcodeuser(begincode, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        JSONObject jparcours;

                        if (suitespecificdone) return;

                        suitespecificdone = true;
                        jparcours = (JSONObject) param;

                        // A null reply means the route could not be fetched, so the stored copy is
                        // used.
                        if (jparcours == null) {
                            runspecificsuite();
                            return;
                        }

                        parcoursnouv = new Parcours(jparcours);

                        // The route is downloaded again when the server size differs from a known
                        // (non-zero) stored size, or when the server copy was created later.
                        // Example: stored size 0 with an equal date keeps the stored copy.
                        if (((GPX.choosenparcours.size != 0) && (parcoursnouv.size != GPX.choosenparcours.size)) || (parcoursnouv.creation.after(GPX.choosenparcours.creation))) {
                            GPX.choosenparcours.delete();
                            reloadcode();
                        } else {
                            runspecificsuite();
                        }
                    }
                });
                return;
            }
        }

        runspecificsuite();
    }
    /**
     * Final step of both sign-in paths: it saves the session so that the next start can skip the
     * form, then launches the route.
     */
    private static void rfirstlaunchderby() {
        Misc.closeprogressdialog();

        Misc.givefile("#temp.txt").delete();

        savederbysession();
        // Notifies the derbygiveteam endpoint. Its reply is not read, and launchderby starts
        // without waiting for it.
        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbygiveteam.php?operation=" + Uri.encode(derbycode) + "&id=" + derbyid, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }
            }
        });

        launchderby();
    }

    /**
     * Reply handler for the login lookup made in rcheckderbycode. It takes the first user record,
     * keeps its Id as derbyid, and marks it as started from Android with the current fbkey.
     */
    private static void rcheckderbylogin() {
        JSONObject derbyuserjson;

        Misc.closeprogressdialog();
        JSONArray derbyuserjsontab = Misc.lirejsontab("#temp.txt");
        Misc.givefile("#temp.txt").delete();

        // An unreadable reply and an empty one both show an alert whose button rebuilds the login
        // screen through gestionderby.
        if (derbyuserjsontab == null) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    gestionderby();
                }
            }, null);
            return;
        }

        if (derbyuserjsontab.length() < 1 || derbyuserjsontab.optJSONObject(0) == null) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    gestionderby();
                }
            }, null);
            return;
        }

        derbyuserjson = derbyuserjsontab.optJSONObject(0);
        // A missing Id leaves derbyid at its previous value; the exception is dropped.
        try {
            derbyid = derbyuserjson.getInt("Id");
        } catch (JSONException e) {
        }
        try {
            derbyuserjson.put("Status", "START");
            derbyuserjson.put("OS", "android");
            derbyuserjson.put("FBkey", fbkey);
        } catch (JSONException e) {
        }

        Game.derbyuser = derbyuserjson.toString();

        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
        // Posts the updated user record to the derbychange endpoint and then continues in
        // rfirstlaunchderby.
        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbychange.php", "#temp.txt", "POST", Game.derbyuser, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rfirstlaunchderby();
                    }
                });
            }
        });
    }

    /**
     * Reply handler for the access-code check started by the login button. A valid reply is a
     * non-empty array whose first object has a "Team" field, and that field becomes derbylaunch.
     */
    private static void rcheckderbycode() {
        JSONObject derbyparms;

        Misc.closeprogressdialog();
        JSONArray derbyparmstab = Misc.lirejsontab("#temp.txt");
        Misc.givefile("#temp.txt").delete();

        if (derbyparmstab == null) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    gestionderby();
                }
            }, null);
            return;
        }

        if (derbyparmstab.length() < 1 || derbyparmstab.optJSONObject(0) == null || !derbyparmstab.optJSONObject(0).has("Team")) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    gestionderby();
                }
            }, null);
            return;
        }

        derbyparms = derbyparmstab.optJSONObject(0);
        try {
            derbylaunch = derbyparms.getString("Team");
        } catch (JSONException e) {
        }

        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));

        // Second lookup, this time with the real login, to get that user's record; it continues in
        // rcheckderbylogin.
        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbylist.php?operation=" + Uri.encode(derbycode) + "&login=" + Uri.encode(derbylogin), "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rcheckderbylogin();
                    }
                });
            }
        });
    }

    /**
     * Writes the four session values as JSON indented by 4 spaces, under the keys loadderbysession
     * reads back. Any old file is deleted first.
     */
    private static void savederbysession() {
        File derbyfile = Misc.givefile("derby.save.prf");
        if (derbyfile.exists()) derbyfile.delete();

        JSONObject param = new JSONObject();
        try {
            param.put("Operation", derbycode);
            param.put("Login", derbylogin);
            param.put("Launch", derbylaunch);
            param.put("Id", derbyid);
            String parms = param.toString(4);
            if (parms == null) return;
            Misc.ecrirefichierexterne(derbyfile, parms);
        } catch (JSONException e) {
        }
    }

    private static void clearderbysession() {
        Misc.deletefile("derby.save.prf");
    }

    /**
     * Resets the four values before reading, so a missing or unreadable file leaves empty strings
     * and id 0. gestionderby treats that as "no session".
     */
    private static void loadderbysession() {
        derbycode = "";
        derbylogin = "";
        derbylaunch = "";
        derbyid = 0;

        File derbyfile = Misc.givefile("derby.save.prf");
        String derbysession = Misc.lirefichierexterne(derbyfile);
        if (derbysession == null) return;
        JSONObject param = Misc.openjson(derbysession);
        if (param == null) return;

        try {
            if (param.has("Operation")) derbycode = param.getString("Operation");
            if (param.has("Login")) derbylogin = param.getString("Login");
            if (param.has("Launch")) derbylaunch = param.getString("Launch");
            if (param.has("Id")) derbyid = param.getInt("Id");
        } catch (JSONException e) {
        }
    }

    /**
     * Shows the login form unless a complete saved session exists. Each alert after a failed step
     * calls this method again, which reloads the session and rebuilds the screen from scratch.
     */
    public static void gestionderby() {
        int pos_x;
        int pos_y;
        int size_x;
        int size_y;

        loadderbysession();

        if (!derbycode.isEmpty() && !derbylogin.isEmpty() && !derbylaunch.isEmpty() && (derbyid > 0)) {
            checkandlaunchderby();
            return;
        }

        Common.clearcontainer(false);
        Common.mainview.setBackgroundColor(Color.BLACK);

        // Fits a 9:16 portrait panel inside the screen. Example: 1440x1920 gives 1440*16 > 1920*9,
        // so the panel is 1080x1920 at x = 180; a 1080x2400 screen gives a 1080x1920 panel at y =
        // 240.
        if (Misc.width * 16 > Misc.height * 9) {
            size_y = Misc.height;
            size_x = size_y * 9 / 16;
            pos_x = (Misc.width - size_x) / 2;
            pos_y = 0;
        } else {
            size_x = Misc.width;
            size_y = size_x * 16 / 9;
            pos_x = 0;
            pos_y = (Misc.height - size_y) / 2;
        }

        FrameLayout vue = MiscView.initv(new MiscRect(pos_x, pos_y, size_x, size_y));
        Common.mainview.addView(vue);

        ImageView backderby = MiscView.initassetiv("derby.png", new MiscRect(0, 0, size_x, size_y));
        vue.addView(backderby);

        // The logo is a square a quarter of the panel wide, centred because 3/8 plus half of 1/4
        // equals 1/2, and placed one square down from the top.
        int square = size_x / 4;
        ImageView logoderby = MiscView.initassetiv("logoderby512.png", new MiscRect(size_x * 3 / 8, square, square, square));
        vue.addView(logoderby);

        // Button and field positions are scaled from a 1080x1920 reference panel with integer
        // division. Example: a 540-wide panel puts the button at x = 540*299/1080 = 149.
        ImageView boutonderby = MiscView.initassetiv("derbylogin.png", new MiscRect(size_x * 299 / 1080, size_y * 1230 / 1920, size_x * 482 / 1080, size_y * 148 / 1920));
        vue.addView(boutonderby);

        boutonderby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap resource;

                // The fields are read inside the click handler; derbyetlogin and derbyetcode are
                // created further down in this method, before any click can happen.
                derbylogin = derbyetlogin.getText().toString();
                derbycode = derbyetcode.getText().toString();

                resource = Misc.loadassetbitmap("derbyloginon.png");
                if (resource != null) ((ImageView) v).setImageBitmap(resource);

                Misc.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                if (derbycode.isEmpty() || derbylogin.isEmpty()) {
                    Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            gestionderby();
                        }
                    }, null);
                    return;
                }

                Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));

                // The first check sends only the code, with the login value DEFINITION, and
                // continues in rcheckderbycode.
                HTTPManager.newcommand(false, "https://www.derbyhost.example/derbylist.php?operation=" + Uri.encode(derbycode) + "&login=DEFINITION", "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        if (param != null) {
                            ((HTTPCommand) param).set_free();
                        }

                        Misc.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                rcheckderbycode();
                            }
                        });
                    }
                });
            }
        });

        derbyetlogin = MiscView.initet(new MiscRect(size_x * 260 / 1080, size_y * 743 / 1920, size_x * 610 / 1080, size_y * 80 / 1920));
        derbyetlogin.setHint("Login");
        derbyetlogin.setHintTextColor(0xFF808080);
        derbyetlogin.setText("");
        if (derbylogin != null) derbyetlogin.setText(derbylogin);
        derbyetlogin.setTextColor(Color.BLACK);
        derbyetlogin.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        derbyetlogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(20));
        vue.addView(derbyetlogin);

        derbyetcode = MiscView.initet(new MiscRect(size_x * 260 / 1080, size_y * 950 / 1920, size_x * 610 / 1080, size_y * 80 / 1920));
        derbyetcode.setHint("AccessCode");
        derbyetcode.setHintTextColor(0xFF808080);
        derbyetcode.setText("");
        if (derbycode != null) derbyetcode.setText(derbycode);
        derbyetcode.setTextColor(Color.BLACK);
        derbyetcode.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        derbyetcode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        derbyetcode.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(20));
        vue.addView(derbyetcode);
    }

    /**
     * Fills the session values from a stored route, for callers that already hold its derby data.
     */
    public static void initderbyvalues(Parcours parcours) {
        derbycode = parcours.Operation;
        derbylogin = parcours.Login;
        derbylaunch = parcours.Launch;
        derbyid = parcours.Id;
    }

    // --------------------------- SMARTLAUNCH ---------------------------------------------------

    private static void rsmartlaunch() {
        JSONObject derbyuserjson;

        Misc.closeprogressdialog();
        JSONArray derbyuserjsontab = Misc.lirejsontab("#temp.txt");

        Misc.givefile("#temp.txt").delete();

        if (derbyuserjsontab == null) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    retourchoix();
                }
            }, null);
            return;
        }

        if ((derbyuserjsontab.length() < 1) || (derbyuserjsontab.optJSONObject(0) == null)) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    retourchoix();
                }
            }, null);
            return;
        }

        derbyuserjson = derbyuserjsontab.optJSONObject(0);
        try {
            derbylaunch = derbyuserjson.getString("Team");
        } catch (JSONException e) {
            retourchoix();
            return;
        }

        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbychange.php", "#temp.txt", "POST", Game.derbyuser, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rfirstlaunchderby();
                    }
                });
            }
        });
    }

    /**
     * Starts a launch from one user record returned by the login-only lookup. It takes Id and
     * Operation from that record and adds the current login, START status, OS and fbkey. A missing
     * Id or Operation returns to route choice.
     */
    private static void smartlaunch(JSONObject parcoursderby) {
        try {
            derbyid = parcoursderby.getInt("Id");
            derbycode = parcoursderby.getString("Operation");
            parcoursderby.put("Login", GestionDerby.derbylogin);
            parcoursderby.put("Status", "START");
            parcoursderby.put("OS", "android");
            parcoursderby.put("FBkey", fbkey);
        } catch (JSONException e) {
            retourchoix();
            return;
        }

        Game.derbyuser = parcoursderby.toString();

        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbylist.php?login=DEFINITION&operation=" + Uri.encode(derbycode), "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rsmartlaunch();
                    }
                });
            }
        });
    }

    /**
     * Abandons the derby launch: derbyid is reset to 0 and the route chooser is shown.
     */
    private static void retourchoix() {
        derbyid = 0;
        GestionParcours.choose(null);
    }

    /**
     * Reply handler for testlogin. A single entry whose Operation is not "?" launches at once. In
     * every other case the user is asked for a code and the entries are searched for it.
     */
    public static void rcheckderbyonlylogin() {
        JSONObject derbyuserjson;

        String s;

        final JSONArray derbyuserjsontab;

        Misc.closeprogressdialog();
        derbyuserjsontab = Misc.lirejsontab("#temp.txt");

        Misc.givefile("#temp.txt").delete();

        if (derbyuserjsontab == null) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    retourchoix();
                }
            }, null);
            return;
        }

        // optJSONObject returns null for an empty array, so the length test that follows also
        // covers the case where no entry exists.
        derbyuserjson = derbyuserjsontab.optJSONObject(0);

        if ((derbyuserjsontab.length() < 1) || (derbyuserjson == null)) {
            Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    retourchoix();
                }
            }, null);
            return;
        }

        if (derbyuserjsontab.length() == 1) {
            try {
                s = derbyuserjson.getString("Operation");
                if (!s.equalsIgnoreCase("?")) {
                    smartlaunch(derbyuserjsontab.optJSONObject(0));
                    return;
                }
            } catch (JSONException e) {
                retourchoix();
                return;
            }
        }

        // The callback gets the typed code; an empty reply or a cancel returns to route choice
        // without an alert.
        Alert.alertesaisie("Code", "\n" + Misc.activity.getResources().getString(R.string.txt_avis5), 2, "", Misc.activity.getResources().getString(R.string.txt_avis6), new ParamRunnable(null) {
            @Override
            public void run() {
                String rep;

                rep = (String) param;
                if (rep.isEmpty()) {
                    GestionParcours.choose(null);
                    return;
                }

                // Entries are checked in order. The first entry with Operation "?" sends the typed
                // code back to the server through testlogin, even if a later entry would have
                // matched. A case-insensitive match launches that entry.
                for (int i = 0; i < derbyuserjsontab.length(); i++) {
                    String s;

                    JSONObject derbyuserjson = derbyuserjsontab.optJSONObject(i);
                    try {
                        s = derbyuserjson.getString("Operation");
                    } catch (JSONException e) {
                        GestionParcours.choose(null);
                        return;
                    }

                    if (s.equalsIgnoreCase("?")) {     // première fois sur l'équipe de ce login
                        testlogin(derbylogin, rep);
                        return;
                    }

                    if (s.equalsIgnoreCase(rep)) {
                        smartlaunch(derbyuserjson);
                        return;
                    }
                }

                // Reached only when no entry is "?" and none matches the typed code.
                Alert.alerte(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis4), 1, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        retourchoix();
                    }
                }, null);
            }
        }, new ParamRunnable(null) {
            @Override
            public void run() {
                GestionParcours.choose(null);
            }
        }, null);
    }

    /**
     * Login-only entry point. It stores the login in derbylogin, which rcheckderbyonlylogin and
     * smartlaunch reuse, and queries the list with the given code.
     */
    public static void testlogin(String login, String code) {
        Misc.openprogressdialog(Misc.activity.getResources().getString(R.string.texte_encours));
        derbylogin = login;

        HTTPManager.newcommand(false, "https://www.derbyhost.example/derbylist.php?login=" + Uri.encode(login) + "&operation=" + Uri.encode(code), "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }

                Misc.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        rcheckderbyonlylogin();
                    }
                });
            }
        });
    }
}
