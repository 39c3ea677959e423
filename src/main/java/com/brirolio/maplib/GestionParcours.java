/*
 * Manages the saved Parcours entries on the start screen. choose loads the entries and drops
 * expired ones or ones with a duplicate code. It then either launches one entry directly or draws
 * a scrolling grid of tiles. New codes are typed or scanned in choosedialog, and dispatchcode
 * routes them to a URL viewer, account authentication, GestionDerby or the server lookup in
 * checkcodeuser. Each successful lookup updates the shared static parcours list, persists it with
 * Parcours.saveall and hands the entry to the flaunch callback, so containerall and a non-null
 * callback must be in place before choose first runs.
 */
package com.brirolio.maplib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Cloud;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.PhotoX;
import com.brirolio.misclib.ScreenAppear;
import com.brirolio.misclib.User;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GestionParcours {
    /**
     * Root container set from outside; choose adds the chooser screen to it, and choose and
     * removefl reset its background to black.
     */
    public static FrameLayout containerall;
    /**
     * Chooser screen built by choose; it also hosts the camera preview used for QR scanning.
     */
    private static FrameLayout chooseview;
    /**
     * Shared in-memory list of entries, reloaded by choose and written back with Parcours.saveall
     * after each change; grid tiles store indexes into this list as view tags.
     */
    public static ArrayList<Parcours> parcours;
    /**
     * Callback that receives the chosen Parcours through setparam and is then run; only a non-null
     * argument to choose replaces it.
     */
    private static ParamRunnable flaunch;
    /**
     * Set by the first tile tap so that further taps are ignored until choose draws the grid
     * again.
     */
    private static boolean isclicked;

    /**
     * Extracts a tile logo from the entry's zip. It unpacks the .gpx into a scratch file, takes
     * the text between <pref> and </pref>, and Base64-decodes it when it starts with '#'. It then
     * needs a non-empty "Logo" value; the image itself is always read from logo.png in the zip.
     * Any missing step yields null, and the caller then shows the default drawable.
     */
    private static Bitmap logoparcours(Parcours parc) {
        if (parc == null) return null;
        if (!Misc.existfile(parc.name + ".zip"))
            return null;
        // Deleting the scratch file first makes the existence check below reflect this extraction
        // rather than a leftover file.
        Misc.deletefile("#temp.txt");
        Misc.loadfromzip(Misc.givefile(parc.name + ".zip"), parc.name + ".gpx", "#temp.txt");
        if (!Misc.existfile("#temp.txt"))
            return null;
        String buff = Misc.lirefichierexterne(Misc.givefile("#temp.txt"));
        Misc.deletefile("#temp.txt");
        int posit1 = buff.indexOf("<pref>");
        if (posit1 < 0)
            return null;
        // 6 is the length of "<pref>", so the substring starts right after the opening tag.
        String prefs = buff.substring(posit1 + 6, buff.indexOf("</pref>"));
        if (prefs.startsWith("#")) {
            byte[] prefsbyte = Base64.decode(prefs.substring(1), Base64.DEFAULT);
            if (prefsbyte == null) return null;
            prefs = new String(prefsbyte);
        }
        posit1 = prefs.indexOf("\"Logo\":\"");
        if (posit1 < 0)
            return null;
        // 8 is the length of the "Logo":" prefix, so buff3 starts at the value and the next quote
        // ends it.
        String buff3 = prefs.substring(posit1 + 8);
        posit1 = buff3.indexOf("\"");
        if (posit1 < 0)
            return null;
        String filenamelogo = buff3.substring(0, posit1);
        if (filenamelogo.isEmpty())
            return null;
        Misc.loadfromzip(Misc.givefile(parc.name + ".zip"), "logo.png", "#temp.txt");
        if (!Misc.existfile("#temp.txt"))
            return null;
        Bitmap bit = Misc.loadbitmap(Misc.givefile("#temp.txt"));
        Misc.deletefile("#temp.txt");
        return bit;
    }

    /**
     * Decides whether a stored entry is kept. An empty code fails, and the __rspro__ account entry
     * always passes; other entries need their zip file. An empty desclong means no expiry. A
     * desclong starting with 'D' holds a day count N, and the entry lives while whole days since
     * creation are at most N+1. With "D7", an entry created 8 days ago stays and one created 9
     * days ago goes. Any other desclong is parsed as a date from its 13th character, and the entry
     * expires once that moment has passed.
     */
    private static boolean checkparcours(Parcours parc) {
        if (parc == null)
            return false;
        if (parc.code.isEmpty())
            return false;
        if (parc.name.equalsIgnoreCase("__rspro__"))
            return true;
        if (Misc.givefile(parc.name + ".zip").exists() == false) return false;
        if (parc.desclong.isEmpty()) return true;
        if (parc.desclong.charAt(0) == 'D') {
            Date now = new Date();
            long elapseddays = (now.getTime() - parc.creation.getTime()) / (24 * 60 * 60 * 1000);
            if (elapseddays > 1 + Integer.valueOf(parc.desclong.substring(1)))
                return false;
            return true;
        }
        Date thedate = Misc.strtodate(parc.desclong.substring(12), 1);
        Date now = new Date();
        if (now.after(thedate))
            return false;
        return true;

    }

    /**
     * Builds a device description: app version, model, OS release, last location or "Noloc",
     * available and total RAM in MiB, and free external storage in MiB, joined by '|'. With ligned
     * false the separators become newlines instead.
     */
    private static String getsigne(boolean ligned) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Misc.activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(info);
        String res = "V" + Misc.getversion() + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|";
        Location loc = MiscLocation.givelastlocation();
        if (loc == null) res += "Noloc";
        else res += "lat" + loc.getLatitude() + ":lon" + loc.getLongitude();
        res += "|ram" + (info.availMem / (1024 * 1024)) + ":" + (info.totalMem / (1024 * 1024));
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block size times free block count gives free bytes; the long getters keep large volumes
        // from overflowing.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        long megAvailable = bytesAvailable / (1024 * 1024);
        res += "|ssd" + megAvailable;

        if (ligned == false) res = res.replace('|', '\n');
        return res;
    }

    /**
     * Reports a code together with the device description through an HTTP GET. The reply goes to a
     * scratch file, which the completion callback deletes after freeing the HTTPCommand, so the
     * response itself is never read. An empty code sends nothing.
     */
    public static void recorddemand(String basext) {
        if (basext.isEmpty()) return;
        String sign = getsigne(true);
        if (sign.isEmpty()) return;

        // Both values are URL-encoded because they hold free text and separators such as '|' and
        // ':'.
        HTTPManager.newcommand(false, "https://www.vendor.example/demand.php?code=" + Uri.encode(basext) + "&signe=" + Uri.encode(sign), "#temp2.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null)
                    ((HTTPCommand)param).set_free();
                Misc.givefile("#temp2.txt").delete();
            }
        });
    }

    /**
     * Looks up inputcode on the server. A non-empty code is first reported through recorddemand.
     * An empty code becomes "randosmart" only when the list is empty and the app has that name;
     * otherwise the chooser is shown again. The failure callback closes the app.
     */
    private static void checkcodeuser() {
        Misc.openprogressdialog("Loading...");
        if (!inputcode.isEmpty())
            recorddemand(inputcode);
        else {
            if (parcours.size() == 0 && Misc.getnameapp().equalsIgnoreCase("randosmart"))
                inputcode = "randosmart";
            else {
                Misc.closeprogressdialog();
                choose(null);
                return;
            }
        }
        Misc.videcache(true, true);
        Parcours.checkcodeuser(inputcode, 100,true, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        if (parcours == null)
                            parcours = new ArrayList<Parcours>();
                        // A returned code starting with '$' gets a '#' prefix, which makes choose
                        // launch this entry directly next time.
                        Parcours parc = (Parcours) param;
                        if (parc.code.startsWith("$"))
                            parc.code = "#" + parc.code;
                        // The new entry is inserted just before the first entry with the same
                        // name, or appended if there is none.
                        int i = 0;
                        while (true) {
                            if (i >= parcours.size()) {
                                parcours.add(parc);
                                break;
                            }
                            if (parcours.get(i).name.equals(parc.name)) {
                                parcours.add(i, parc);
                                break;
                            }
                            ++i;
                        }
                        Parcours.saveall(parcours);
                        flaunch.setparam(param);
                        flaunch.run();
                    }
                },
                new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Misc.closeapp();
                    }
                },
                Misc.activity.getResources().getString(R.string.txt_main5),
                Misc.activity.getResources().getString(R.string.txt_avis3),
                Misc.activity.getResources().getString(R.string.txt_avis4),
                Misc.activity.getResources().getString(R.string.txt_avis2));
    }

    /**
     * Code parsed from the last input by dispatchcode; checkcodeuser reads it, and the
     * authenticate callback compares it with the server's prop.
     */
    private static String inputcode;
    /**
     * Login parsed from JSON input; when it contains '@', dispatchcode takes the account path.
     */
    private static String inputlogin;

    /**
     * Resets the root background to black and calls Misc.initcutout before the next screen is
     * shown.
     */
    private static void removefl() {
        containerall.setBackgroundColor(Color.BLACK);
        Misc.initcutout();
    }

    /**
     * Routes a typed or scanned string. Empty input returns to the chooser, and an http(s) URL
     * opens in a viewer app if one resolves. Any other string is read either as JSON with Code and
     * optional Password and Login, or as plain text split at the first '#'. For example, "abc#123"
     * gives code "abc" and password "123". A login containing '@' leads to authentication, a code
     * containing '@' goes to GestionDerby.testlogin, and anything else goes to checkcodeuser.
     */
    private static void dispatchcode(String retval) {
        String pass = "";
        inputlogin = "";
        inputcode = retval;
        if (inputcode.isEmpty()) {
            choose(null);
            return;
        }
        if (inputcode.startsWith("http://") || inputcode.startsWith("https://")) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(inputcode));
            if (viewIntent.resolveActivity(Misc.activity.getPackageManager()) != null)
                Misc.activity.startActivity(viewIntent);
            else
                choose(null);
            return;
        } else {
            JSONObject jo = Misc.openjson(retval);
            if (jo == null || !jo.has("Code")) {
                if (inputcode.contains("#")) {
                    int posit = inputcode.indexOf('#');
                    pass = inputcode.substring(posit + 1);
                    inputcode = inputcode.substring(0, posit);
                }
            } else
                try {
                    inputcode = jo.getString("Code");
                    if (jo.has("Password"))
                        pass = jo.getString("Password");
                    if (jo.has("Login"))
                        inputlogin = jo.getString("Login");
                } catch (JSONException e) {
                }
        }
        if (!inputlogin.isEmpty() && !inputcode.isEmpty() &&inputlogin.contains("@")){
            try {
                // The account path is allowed only in one hard-coded package; any other app
                // closes. A failed package lookup skips this check.
                PackageInfo pInfo = Misc.activity.getPackageManager().getPackageInfo(Misc.activity.getPackageName(), 0);
                String packag = pInfo.packageName;
                if(packag.equalsIgnoreCase("com.brirolio.gpx2")==false) {
                    Misc.closeapp();
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Without a password in the input the user is prompted; cancelling returns to the
            // chooser.
            if(pass.isEmpty())
                Alert.alertesaisie("Code d'accès ?","\nTapez votre code d'accès",2,"","",new ParamRunnable(null) {
                    @Override
                    public void run() {
                        authenticate((String)param);
                    }
                }, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        choose(null);
                    }
                }, null);
            else
                authenticate(pass);
            return;
        }
        if(inputcode.contains("@")){
            // Set to -1 because this login does not come from a stored tile, unlike the tile tap
            // path, which stores the tapped index.
            GestionDerby.derbynumparcours=-1;
            GestionDerby.testlogin(inputcode,pass);
            return;
        }
        checkcodeuser();
    }
    /**
     * Sends the password to Cloud.authenticate and initialises User from the JSON reply. Login
     * succeeds only if a non-empty token comes back and the returned prop equals inputcode;
     * otherwise User is re-initialised with null, an alert is shown and the chooser returns. On
     * success a __rspro__ entry holding the login, password and prop is appended, saved and
     * launched.
     */
    private static void authenticate(String pass){
        Misc.openprogressdialog("Authenticating...");
        Cloud.authenticate(pass, new ParamRunnable(null) {
            @Override
            public void run() {
                User.init((JSONObject) param);
                if (User.token.isEmpty() || User.prop.equals(inputcode) == false) {
                    User.init(null);
                    Misc.closeprogressdialog();
                    Alert.alertesimple("Code incorrect","Accès non autorisé");
                    choose(null);
                    return;
                }
                Misc.closeprogressdialog();
                User.code = pass;
                if (parcours == null)
                    parcours = new ArrayList<Parcours>();
                Parcours parc = new Parcours();
                parc.Login=inputlogin;
                parc.code = pass;
                parc.prop = inputcode;
                parc.name = "__rspro__";
                parcours.add(parc);
                Parcours.saveall(parcours);
                launchrspro(parc);
            }
        });
    }
    /**
     * Starts an account session from a stored entry: User is re-initialised with null and then
     * given the entry's prop and code before RSPro.initrsprosession runs.
     */
    private static void launchrspro(Parcours parc){
        User.init(null);
        User.prop = parc.prop;
        User.code = parc.code;
        removefl();
        RSPro.initrsprosession();
    }
    /**
     * Shows the code prompt with an extra QR-Code button. Entered text goes to dispatchcode, and
     * cancel closes the app. The QR button registers a callback with MiscPermission and then runs
     * the camera check. The callback opens a camera preview inside chooseview, between the title
     * band and the bottom margin, and passes each decoded value to dispatchcode.
     */
    private static void choosedialog() {
        Alert.initboutons(null, null, "QR-Code");
            Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis5),
                    "\n" + Misc.activity.getResources().getString(R.string.txt_main3),
                    3, "", Misc.activity.getResources().getString(R.string.txt_avis6),
                    new ParamRunnable(null) {
                        @Override
                        public void run() {
                            dispatchcode((String) param);
                        }
                    }, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            Misc.closeapp();
                        }
                    }, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            MiscPermission.initcallback(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoX.initcamera(chooseview, new MiscRect(Misc.givesize(2), Misc.givesize(52), Misc.width - Misc.givesize(4), Misc.height - Misc.givesize(76)),
                                            new ParamRunnable(null) {
                                                @Override
                                                public void run() {
                                                    dispatchcode((String) param);
                                                }
                                            });
                                }
                            });
                            Misc.miscpermission.checkCameraOnly();
                        }
                    });

    }

    /**
     * Strips a leading '#' from every code, saving after each change; since choose launches any
     * '#' entry directly, this returns those entries to the grid.
     */
    public static void removediese() {
        for (int i = 0; i < parcours.size(); ++i)
            if (parcours.get(i).code.startsWith("#")) {
                parcours.get(i).code = parcours.get(i).code.substring(1);
                Parcours.saveall(parcours);
            }
    }

    /**
     * Gives entry nump a '#' prefix only when its code starts with '$', then saves; nump must be a
     * valid index.
     */
    private static void setdiese(int nump) {
        if (parcours.get(nump).code.startsWith("$")) {
            parcours.get(nump).code = "#" + parcours.get(nump).code;
            Parcours.saveall(parcours);
        }

    }

    /**
     * True when the first entry has a '#' code or a Login, the two cases in which choose hands
     * that entry straight on; the list must not be empty.
     */
    public static boolean isunique() {
        if (parcours.get(0).code.startsWith("#"))
            return true;
        if (parcours.get(0).Login != null)
            return true;
        return false;
    }

    /**
     * Reloads and cleans the stored entries, then launches one or shows the start screen.
     * choose(null) keeps the previous flaunch. After cleaning, a single entry whose code starts
     * with "cclx" launches at once, and an empty list opens the code prompt. Otherwise entries are
     * scanned in order: a '#' code launches that entry, and a first entry without '#' but with a
     * Login goes to GestionDerby. If neither case applies, the tile grid is drawn.
     */
    public static void choose(final ParamRunnable run) {
        int i, j;

        if (run != null) flaunch = run;
        parcours = Parcours.loadall();
        // Invalid entries are deleted along with their files before being dropped from the list.
        for (i = 0; i < parcours.size(); ++i) {
            Parcours parc = parcours.get(i);
            if (checkparcours(parc) == false) {
                parc.delete();
                parcours.remove(i);
                // restart the scan from the beginning after each removal
                i = -1;
                continue;
            }
            // Entry j precedes i, so of two entries sharing a code, the one at the lower index is
            // removed.
            for (j = 0; j < i; ++j)
                if (parcours.get(j).code.compareTo(parc.code) == 0) {
                    parcours.remove(j);
                    i = -1;
                    break;
                }
        }
        Parcours.saveall(parcours);
        containerall.setBackgroundColor(Color.BLACK);
        if (parcours.size() == 1 && parcours.get(0).code.startsWith("cclx")) {
            flaunch.setparam(parcours.get(0));
            flaunch.run();
            return;
        }
        String nomapp = Misc.getnameapp();
        String toptitle = "";
        if (nomapp.isEmpty())
            toptitle = "© Randosmart";
        else {
            toptitle = "© " + nomapp;
            toptitle += " 2018-2024";
            toptitle += " -- v" + Misc.getversionapp();
        }
        // For this app name the title built above is replaced.
        if (nomapp.equalsIgnoreCase("gamesmart")) {
            toptitle = "© " + nomapp + " 2020-2024";
            toptitle += " -- v" + Misc.getversionapp();
        }
        chooseview = Common.gradientview(Misc.width, Misc.height, R.drawable.ic_map, toptitle);

        containerall.addView(chooseview);

        if (parcours.size() == 0) {
            choosedialog();
            return;
        } else {
            for (i = 0; i < parcours.size(); ++i) {
                if (parcours.get(i).code.startsWith("#")) {
                    flaunch.setparam(parcours.get(i));
                    flaunch.run();
                    return;
                }
                if (parcours.get(i).Login != null && i == 0) {
                    GestionDerby.derbynumparcours = i;
                    GestionDerby.initderbyvalues(parcours.get(i));
                    GestionDerby.checkandlaunchderby();
                    return;
                }
            }

            // Grid layout in pixels. Tiles are 120dp squares, nbparrow counts how many fit in a
            // row with 60px spacing, and diffx splits the leftover width into nbparrow+1 equal
            // gaps. For example, at 1080px and density 3: budisc 360, nbparrow 1020/420=2, diffx
            // (1080-720)/3=120.
            int budisc = (int) (120 * Misc.getdensity());
            int nbparrow = (Misc.width-60) / (budisc + 60);
            int diffx = (Misc.width - budisc * nbparrow) / (nbparrow + 1);
            int curx = diffx;
            int cury = Misc.givesize(20);
            int rowheight = budisc + cury;
            FrameLayout fl;
            ScrollView scrollview = MiscView.initsv(new MiscRect(0, Misc.givesize(52), Misc.width, Misc.height - Misc.givesize(76)));
            chooseview.addView(scrollview);
            // Height is a ceiling division over size()+1 tiles, including the new tile:
            // (n+nbparrow)/nbparrow rows. With 3 entries and 2 tiles per row, that gives 5/2=2
            // rows.
            fl = MiscView.initv(new MiscRect(0,0,Misc.width,(parcours.size()+nbparrow)/ nbparrow*rowheight+Misc.givesize(20)));

            scrollview.addView(fl);
            isclicked = false;
            // Tile 0 adds a new code and tile i shows entry i-1, so the loop runs up to size()
            // inclusive.
            for (i = 0; i <= parcours.size(); ++i) {
                ImageView iv5 = MiscView.initiv(null, new MiscRect(curx, cury, budisc,  budisc));
                iv5.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (i == 0) iv5.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.basenew, null));
                else
                    iv5.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.base, null));
                fl.addView(iv5);

                if (i > 0) {
                    // The logo fills the upper half of the tile, and the label takes its lower
                    // three eighths.
                    ImageView iv4 = MiscView.initiv(null, new MiscRect(budisc / 4+curx, budisc / 8+cury, budisc / 2, budisc / 2));
                    iv4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    TextView tv = MiscView.inittv(new MiscRect(5 + curx, cury+budisc * 5 / 8, budisc - 10, budisc * 3 / 8));
                    // Account tiles show the account icon with the prop. Other tiles show the zip
                    // logo with the code, or with the Operation and Login for derby entries.
                    if (parcours.get(i - 1).name.equalsIgnoreCase("__rspro__")) {
                        iv4.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.rspro, null));
                        tv.setText(parcours.get(i - 1).prop);
                    } else {
                        Bitmap bitlog = logoparcours(parcours.get(i - 1));
                        if (bitlog == null)
                            iv4.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(), R.drawable.logo, null));
                        else iv4.setImageBitmap(bitlog);
                        if(parcours.get(i-1).Login!=null)
                            tv.setText(parcours.get(i - 1).Operation+"\n"+parcours.get(i - 1).Login);
                        else tv.setText(parcours.get(i - 1).code);
                    }
                    tv.setTextSize(13);
                    tv.setTextColor(Color.BLACK);
                    tv.setGravity(Gravity.CENTER);

                    fl.addView(iv4);
                    fl.addView(tv);
                    // The tag holds the list index that the tap and long-press handlers read back.
                    iv5.setTag(i - 1);
                }
                if (i == 0) {
                    iv5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removefl();
                            choosedialog();
                        }
                    });
                } else
                    iv5.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(isclicked) return;
                            isclicked=true;
                            Misc.lanceson("clic.mp3",true);
                            Common.showprogressbar();
                            removefl();
                            final int numparcours = (int) v.getTag();
                            // Account entries skip marking and the server refresh, and start a
                            // session directly.
                            if (parcours.get(numparcours).name.equalsIgnoreCase("__rspro__")) {
                                launchrspro(parcours.get(numparcours));
                                return;
                            }
                            // A '$' code becomes '#', so the next choose launches this entry
                            // without showing the grid.
                            GestionParcours.setdiese(numparcours);
                            if (parcours.get(numparcours).Login != null) {
                                GestionDerby.derbynumparcours = numparcours;
                                GPX.choosenparcours = parcours.get(numparcours);
                                GestionDerby.initderbyvalues(parcours.get(numparcours));
                                GestionDerby.checkandlaunchderby();
                                return;
                            }
                            Parcours.parcoursprev = parcours.get(numparcours);
                            // Refreshes the entry from the server. Success inserts the returned
                            // entry as checkcodeuser does and launches it; failure launches the
                            // stored entry unchanged.
                            Parcours.updatecodeuser(parcours.get(numparcours).code, new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            if (parcours == null)
                                                parcours = new ArrayList<>();
                                            Parcours parc = (Parcours) param;
                                            if (parc.code.startsWith("$"))
                                                parc.code = "#" + parc.code;
                                            int i = 0;
                                            while (true) {
                                                if (i >= parcours.size()) {
                                                    parcours.add(parc);
                                                    break;
                                                }
                                                if (parcours.get(i).name.equals(parc.name)) {
                                                    parcours.add(i, parc);
                                                    break;
                                                }
                                                ++i;
                                            }
                                            Parcours.saveall(parcours);
                                            flaunch.setparam(param);
                                            flaunch.run();
                                        }
                                    },
                                    new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            flaunch.setparam(parcours.get(numparcours));
                                            flaunch.run();
                                        }
                                    },
                                    Misc.activity.getResources().getString(R.string.txt_main5));
                        }
                    });
                if (i > 0)
                    iv5.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Long press asks whether to delete this entry. Confirming deletes its
                            // files, removes it from the list and saves. Either answer rebuilds
                            // the screen through choose(null), and returning true consumes the
                            // press.
                            final int numparcours = (int) v.getTag();
                            Alert.initboutons(null, null, Misc.activity.getResources().getString(R.string.txt_main2));
                            Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_main1) + " " +
                                            parcours.get(numparcours).code + " ?",
                                    2, null, null,
                                    new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            parcours.get(numparcours).delete();
                                            parcours.remove(numparcours);
                                            Parcours.saveall(parcours);
                                            choose(null);
                                        }
                                    }, new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            choose(null);
                                        }
                                    }, null);
                            return true;
                        }
                    });
                // Moves one column right; when the next tile would pass the right margin, it wraps
                // to the start of the next row.
                curx += budisc+diffx;
                if (curx + budisc > Misc.width - diffx) {
                    curx =diffx;
                    cury += rowheight;
                }
            }
            ScreenAppear.doanim("left", containerall);
        }
    }

}
