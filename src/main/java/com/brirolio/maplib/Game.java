/*
 * Runs a game script loaded from JSON, made of sequences, variables, triggers and media, on top of
 * the map and waypoints held by GPX. Loading builds the instance, then initial(), run() or
 * gobranch() prepare the screen through initrun() and start a sequence inside a Task, whose stack
 * of sequence positions is pushed by gobranch() and popped by endseq(). Most runtime state is
 * static and shared by every instance: the running flags, the stack of overlay frames, the input
 * strings, qcm, the current waypoint and the one-second trigger loop. Text containing #name#
 * markers is resolved through givevarvalue(), which reads built-in game. values, trk. distances,
 * poi. waypoint fields or script variables. Variable values are written to and restored from a
 * per-track .prf session file.
 */
package com.brirolio.maplib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instance fields hold one loaded script while the run state is static, so starting a second game
 * replaces the runtime state of the first.
 */
public class Game {
    /**
     * Values for screenratio; any other value falls to the 4:3 case through the default labels in
     * getnormwidth() and getnormheight().
     */
    public static final int RATIO_4_3 = 0, RATIO_3_2 = 1, RATIO_16_9 = 2;
    public static final int ORIENTATION_VER = 1, ORIENTATION_HOR = 0;

    public static final int REQUEST_VUFORIA = 2000;
    /**
     * Replaced by fullscreen() through setrunview(); initflrun() wraps whatever it holds at that
     * moment as the base frame fl_run.
     */
    public static FrameLayout runview;
    public static View rootview;
    public static ImageView backview;
    /**
     * Task whose stack is executed; null when no task is active, for example after endtask() finds
     * that the previous task is no longer listed.
     */
    public Task currenttask;

    /**
     * When non-empty, endfullscreen() launches this as another track instead of ending or
     * returning to the walk state.
     */
    public String aftergame;
    private int orientation, screenratio;
    private Sequence[] sequences;
    private Var[] vars;
    private Trigger[] triggers;
    private Media[] media;
    /**
     * running is set by initrun() and cleared only by forceend(); runningall is set only when
     * run(null) starts the first sequence; runningAR marks a sequence started by runseqAR();
     * initiated makes initial() run once per load.
     */
    private static boolean finished, running, initiated, runningall = false, runningAR = false;
    /**
     * Stack of overlay frames whose last entry is the current one; it is created in initflrun(),
     * so addflrun() or removeflrun() before the first initflrun() fails on a null list.
     */
    private static List<GameFL> flarray;

    /**
     * Base frame returned by givecurrentflrun() whenever the overlay stack is empty.
     */
    public static GameFL fl_run;
    public static boolean fadeinout, transparentcolor;
    /**
     * Position and size in pixels of the run view, computed by fullscreen().
     */
    public static int dx, dy, width, height;
    public static Action aftervideo;
    private String[] fonts;

    public static String localserverquizz;
    public static Runnable launchvuforia;
    public static Intent intentvuforia;

    /**
     * Start time read by game.duration; reset by initrun() and again whenever run() starts a named
     * sequence during a full game.
     */
    private static long debutexec;
    /**
     * Three input slots chosen by setsaisie(): 0 for saisie, 1 for saisie1, 2 for saisie2.
     */
    private static String saisie = "", saisie1 = "", saisie2 = "", afterproc, scancmd, zones;
    /**
     * Integer global changed by setqcm(); it also serves as the upper bound for game.random and as
     * the waypoint index for game.poi.
     */
    private static int qcm;
    private static String currentpoi;
    private String seqpoiopen;
    /**
     * Names of game. values written by savesession(); it skips random, poi, scancmd, httperror and
     * httpnbre, and reads each other entry through givevarvalue() except zones, which is saved
     * raw.
     */
    private static final String[] globals = {"duration", "device", "input", "input1", "input2", "qcm", "random", "zones",
            "distance", "poi", "afterproc", "httperror", "httpnbre", "scancmd", "date", "heure",
            "annee", "mois", "jour", "day", "language"};
    public static String derbyuser;

    public static HTTPManager httpmanager;
    private static String httperror;
    public static Step[] stepcopy;
    /**
     * Posts triggers_run; initrun() recreates it on each run after removing the loop of the
     * previous one.
     */
    private static Handler handler;

    public Game() {
        init();
    }

    /**
     * Pushes a frame with its game rectangle onto the overlay stack, making it the frame
     * givecurrentflrun() returns.
     */
    public static void addflrun(FrameLayout fl, GameRect rc) {
        flarray.add(new GameFL(fl, rc));
    }

    /**
     * Frees the top frame's image and detaches its view from the base layout before popping it,
     * since both steps need the top entry; an empty stack is left untouched.
     */
    public static void removeflrun() {
        if (flarray.size() <= 0) return;
        Game.givecurrentflrun().freeimage();
        fl_run.fl.removeView(Game.givecurrentflrun().fl);
        flarray.remove(flarray.size() - 1);
    }

    public static GameFL givecurrentflrun() {
        if (flarray.size() > 0) return flarray.get(flarray.size() - 1);
        return fl_run;
    }

    /**
     * Clears afterproc and zones before resetting each variable; when the script has no variables
     * it returns first and those two globals keep their values.
     */
    private void initvars() {
        if (vars == null) return;
        afterproc = "";
        zones = "";
        for (int i = 0; i < vars.length; i++) vars[i].initrun();
    }

    private void inittriggers() {
        if (triggers == null) return;
        for (int i = 0; i < triggers.length; i++) triggers[i].initrun();
    }

    // ***************** Devices connéctés sur le réseau **************

    public static void getConnectedDevices(String ipAddress) {
        localserverquizz = null;
        if (ipAddress == null) return;

        String[] ip = ipAddress.split("\\.");
        for (int i = 10; i <= 255; i++) {
            try {
                String testIp = ip[0] + "." + ip[1] + "." + ip[2] + "." + Integer.toString(i);
                InetAddress address = InetAddress.getByName(testIp);
                if (address.isReachable(100)) {
                    String hostname = address.getCanonicalHostName();
                    if (hostname.toLowerCase().contains("macbook")) {
                        Log.e("NETWORK", "Trouvé adresse " + testIp);
                        localserverquizz = testIp;
                        break;
                    } else Log.e("NETWORK", "Adresse " + i + " / " + hostname);
                }
            } catch (IOException ex) {
            }
        }
    }

    //********************

    // ***************** Boucle des triggers ****************

    private Runnable triggers_run = new Runnable() {
        @Override
        public void run() {
            // Each pass runs every trigger against GPX.game and reposts itself after 1000 ms; once
            // running is false, for instance after forceend(), the loop removes itself, and a
            // script without triggers returns without reposting.
            if (triggers == null) return;
            if (running == false) {
                handler.removeCallbacks(triggers_run);
                return;
            }
            for (int i = 0; i < triggers.length; i++) triggers[i].run(GPX.game);
            handler.postDelayed(triggers_run, 1000);
        }
    };

    // ******************* Les tâches *************************

    private ArrayList<Task> tasks;

    /**
     * Drops every task, so the next newtask() starts a chain with no predecessor.
     */
    private void inittasks() {
        tasks = new ArrayList<Task>();
        currenttask = null;
    }

    /**
     * Keeps only currenttask in the list; t-- makes up for the index shift after each removal.
     * Nothing is removed when no task is current.
     */
    private void cleantasks() {
        if (tasks == null) return;
        if (currenttask == null) return;
        for (int t = 0; t < tasks.size(); t++)
            if (currenttask != tasks.get(t)) {
                tasks.remove(t);
                t--;
            }
    }

    /**
     * Links the new task to the one that was current; the alone flag is read back through
     * isalone() in endseq() to decide whether the run ends with this task.
     */
    private void newtask(boolean alone) {
        currenttask = new Task(currenttask, alone);
        tasks.add(currenttask);
    }

    /**
     * Returns to the previous task only if that task is still listed, otherwise leaves no current
     * task; currenttask must not be null here.
     */
    private void endtask() {
        Task t = currenttask.getprevious();
        tasks.remove(currenttask);
        currenttask = t;
        if (tasks.contains(t) == false) currenttask = null;
    }

    /**
     * Resets the script and run flags, then lists font files of the application directory;
     * fonts[0] is always "default", so the array has one more entry than there are .ttf and .otf
     * files. The first pass only counts so the second can fill a right-sized array in the same
     * order. Example: a.ttf, b.otf and c.png give {"default", "a.ttf", "b.otf"}. The directory
     * must exist, since File.listFiles() returns null otherwise.
     */
    private void init() {
        aftergame = "";
        sequences = null;
        vars = null;
        triggers = null;
        media = null;
        stepcopy = null;
        running = false;
        finished = false;
        initiated = false;
        File directory = Misc.givedir("");
        File[] files = directory.listFiles();
        int nb = 0;
        for (int f = 0; f < files.length; f++)
            if (files[f].getName().endsWith(".ttf") ||
                    files[f].getName().endsWith(".otf")) nb++;
        fonts = new String[nb + 1];
        fonts[0] = "default";
        int in = 0;
        for (int f = 0; f < files.length; f++)
            if (files[f].getName().endsWith(".ttf") ||
                    files[f].getName().endsWith(".otf")) {
                in++;
                fonts[in] = files[f].getName();
            }
    }

    /**
     * Each section is optional; a JSONException stops parsing, keeping sections already built,
     * leaving null entries in the section that failed and leaving later sections null. A null
     * object gives a game with no sections.
     */
    public Game(JSONObject jd) {
        JSONArray jarray;
        init();
        if (jd == null) return;
        try {
            // When absent, both stay 0, which means ORIENTATION_HOR and RATIO_4_3.
            if (jd.has("Orientation")) orientation = jd.getInt("Orientation");
            if (jd.has("ScreenRatio")) screenratio = jd.getInt("ScreenRatio");
            if (jd.has("Sequences")) {
                jarray = jd.getJSONArray("Sequences");
                sequences = new Sequence[jarray.length()];
                for (int s = 0; s < sequences.length; s++)
                    sequences[s] = new Sequence(this, jarray.getJSONObject(s));
            }
            if (jd.has("Vars")) {
                jarray = jd.getJSONArray("Vars");
                vars = new Var[jarray.length()];
                for (int v = 0; v < vars.length; v++)
                    vars[v] = new Var(jarray.getJSONObject(v));
            }
            if (jd.has("Triggers")) {
                jarray = jd.getJSONArray("Triggers");
                triggers = new Trigger[jarray.length()];
                for (int t = 0; t < triggers.length; t++)
                    triggers[t] = new Trigger(jarray.getJSONObject(t));
            }
            if (jd.has("Media")) {
                jarray = jd.getJSONArray("Media");
                media = new Media[jarray.length()];
                for (int m = 0; m < media.length; m++)
                    media[m] = new Media(jarray.getJSONObject(m));
            }
        } catch (org.json.JSONException ex) {
        }
    }

    public void setrunview(FrameLayout frv) {
        runview = frv;
    }

    /**
     * Width of the normalised game area in game units, paired with getnormheight(): horizontal 4:3
     * is 1000x750, 3:2 is 1500x1000, 16:9 is 1600x900, and vertical swaps each pair, for example
     * 900x1600.
     */
    public int getnormwidth() {
        if (orientation == ORIENTATION_HOR) {
            switch (screenratio) {
                default:
                case RATIO_4_3:
                    return 1000;
                case RATIO_3_2:
                    return 1500;
                case RATIO_16_9:
                    return 1600;
            }
        } else {
            switch (screenratio) {
                default:
                case RATIO_4_3:
                    return 750;
                case RATIO_3_2:
                    return 1000;
                case RATIO_16_9:
                    return 900;
            }
        }
    }

    public int getnormheight() {
        if (orientation == ORIENTATION_VER) {
            switch (screenratio) {
                default:
                case RATIO_4_3:
                    return 1000;
                case RATIO_3_2:
                    return 1500;
                case RATIO_16_9:
                    return 1600;
            }
        } else {
            switch (screenratio) {
                default:
                case RATIO_4_3:
                    return 750;
                case RATIO_3_2:
                    return 1000;
                case RATIO_16_9:
                    return 900;
            }
        }
    }

    public boolean isphoneformat() {
        if (orientation == ORIENTATION_VER) return true;
        return false;
    }

    /**
     * Media are not checked, so a script that holds only media counts as empty.
     */
    public boolean isempty() {
        if (sequences != null) return false;
        if (vars != null) return false;
        if (triggers != null) return false;
        return true;
    }

    public boolean hasfirstsequence() {
        if (sequences == null) return false;
        for (int s = 0; s < sequences.length; s++)
            if (sequences[s].isfirst() == true) return true;
        return false;
    }

    /**
     * Matches names ignoring case, whereas findsequence() and numsequence(), used to start
     * sequences, compare exactly.
     */
    private boolean hasnamesequence(String name) {
        if (sequences == null) return false;
        for (int s = 0; s < sequences.length; s++)
            if (sequences[s].getname().equalsIgnoreCase(name)) return true;
        return false;
    }

    public boolean hasinitsequence() {
        return hasnamesequence("init");
    }

    public boolean hasdisplaypoisequence() {
        return hasnamesequence("displaypoi");
    }

    public boolean hasbacksequence() {
        return hasnamesequence("backpress");
    }

    public boolean hascreditsequence() {
        return hasnamesequence("creditspress");
    }

    /**
     * Normalises the name so that "tour.gpx", "tour" and "tour.game" all read "tour.game";
     * initiated is cleared so that initial() runs again for the new game.
     */
    public static Game load(String filename) {
        initiated = false;
        if (filename.endsWith(".gpx") == true)
            filename = filename.substring(0, filename.length() - 4);
        if (filename.endsWith(".game") == false)
            filename = filename + ".game";
        JSONObject jd = Misc.lirejson(filename);
        return new Game(jd);
    }

    public boolean isrunning() {
        return (running || runningall);
    }

    public boolean isrunningall() {
        return runningall;
    }

    public boolean isfinished() {
        return finished;
    }

    /**
     * True unless a sequence started by runseqAR() is still active.
     */
    public boolean endedAR() {
        return (runningAR == false);
    }

    /**
     * Milliseconds since debutexec, read by game.duration.
     */
    public static long getduree() {
        long fin = System.currentTimeMillis();
        return (fin - debutexec);
    }

    /**
     * A slot number other than 0, 1 or 2 changes nothing.
     */
    public static void setsaisie(String saisie, int quoi) {
        if (quoi == 0) Game.saisie = saisie;
        if (quoi == 1) saisie1 = saisie;
        if (quoi == 2) saisie2 = saisie;
    }

    public static String getsaisie() {
        return saisie;
    }

    public static void setafterproc(String aprproc) {
        afterproc = aprproc;
    }

    public static String getafterproc() {
        return afterproc;
    }

    public static void setscancmd(String scancmd) {
        Game.scancmd = scancmd;
    }

    public static String getscancmd() {
        return scancmd;
    }

    public void setzones(String zones) {
        Game.zones = zones;
    }

    /**
     * Reports the number of parsed displays when zones holds a display list, otherwise the raw
     * string; an unparsable list after "=>" gives "0", because givezones() then returns an empty
     * list rather than null.
     */
    public String getzones() {

        List<Display> zones = givezones();
        if (zones == null) return Game.zones;
        return "" + zones.size();
    }

    /**
     * Expects "prefix=>[...]"; a missing arrow, or one at position 0, gives null. Element 0 of the
     * array is skipped and each later element becomes a Display one place lower, so
     * "x=>[h,{..},{..}]" gives two displays. A non-array value gives an empty list, and a
     * non-object element ends the loop, keeping the displays built so far.
     */
    public List<Display> givezones() {
        if (zones == null) return null;
        if (zones.isEmpty()) return null;
        int p = zones.indexOf("=>");
        if (p <= 0) return null;
        String json = zones.substring(p + 2);
        List<Display> result = new ArrayList<Display>();

        try {
            Object o = new JSONTokener(json).nextValue();
            if (o != null && o instanceof JSONArray) {
                JSONArray jarray = (JSONArray) o;
                for (p = 1; p < jarray.length(); p++)
                    result.add(p - 1, new Display(this, jarray.getJSONObject(p)));
            }
        } catch (org.json.JSONException ex) {
        }
        return result;
    }

    public JSONArray givebasiczones() {
        return Misc.openjsontab(zones);
    }

    /**
     * Applies op to qcm, assigning for any other op. Example: qcm 7 with VAR_MOD and 3 gives 1; a
     * divisor of 0 with VAR_DIV or VAR_MOD throws ArithmeticException.
     */
    public static void setqcm(int vn, int op) {
        switch (op) {
            case Update.VAR_ADD:
                qcm += vn;
                break;
            case Update.VAR_SUB:
                qcm -= vn;
                break;
            case Update.VAR_MUL:
                qcm *= vn;
                break;
            case Update.VAR_DIV:
                qcm /= vn;
                break;
            case Update.VAR_MOD:
                qcm %= vn;
                break;
            default:
                qcm = vn;
                break;
        }
    }

    public static int getqcm() {
        return qcm;
    }

    /**
     * Returns a value in [0, qcm); Random.nextInt throws IllegalArgumentException when qcm is zero
     * or negative.
     */
    public static int getrandom() {
        Random rnd = new Random();
        return rnd.nextInt(qcm);
    }

    public static void setpoi(String name) {
        currentpoi = name;
    }

    /**
     * Clears the current waypoint before acting on it; if that waypoint links to a sequence and a
     * full game is running, "link#close" makes run() start that sequence alone at its "close"
     * label.
     */
    public static void closepoiset() {
        if (currentpoi == null) return;
        Waypoint p = GPX.gpx.findpoi(currentpoi);
        currentpoi = null;
        if (p != null && p.typeinfo == Waypoint.SEQUENCE && p.link != null)
            if (GPX.game.isrunningall()) GPX.game.run(p.link + "#close");
    }

    /**
     * n = -1 returns the current waypoint's name when one is set; other indexes outside the
     * waypoint list, or a missing list, give "". game.poi passes qcm as n.
     */
    public static String getpoi(int n) {
        if (n==-1 && currentpoi!=null) return currentpoi;
        if (GPX.gpx.poi == null) return "";
        if (n < 0 || n >= GPX.gpx.poi.length) return "";
        return GPX.gpx.poi[n].name;
    }

    /**
     * Assigns vn to a variable chosen by prefix: game. built-ins, trk. segments, poi. waypoints,
     * or a script variable. For game. names the match ignores case, unknown names are ignored, and
     * op only affects qcm; non-numeric values for qcm or distance throw NumberFormatException.
     */
    public void affectvar(String name, int op, String vn) {
        int p = name.indexOf('.');
        if (name.startsWith("game.")) {
            name = name.substring(5);
            if (name.equalsIgnoreCase("language")) Misc.language = vn;
            if (name.equalsIgnoreCase("input")) setsaisie(vn, 0);
            if (name.equalsIgnoreCase("input1")) setsaisie(vn, 1);
            if (name.equalsIgnoreCase("input2")) setsaisie(vn, 2);
            if (name.equalsIgnoreCase("zones")) setzones(vn);
            if (name.equalsIgnoreCase("afterproc")) setafterproc(vn);
            if (name.equalsIgnoreCase("scancmd")) setscancmd(vn);
            if (name.equalsIgnoreCase("qcm")) setqcm(Integer.valueOf(vn), op);
            if (name.equalsIgnoreCase("poi")) setpoi(vn);
            if (name.equalsIgnoreCase("distance")) {
                // The travelled distance is updated before being overwritten with the given value.
                Carte.updatedistanceparcourue(null);
                Carte.distanceparcourue = Integer.valueOf(vn);
            }
            return;
        }
        // The three characters after "trk." are skipped before the segment number, so
        // "trk.seg2.color" sets field "color" of segment 2 of the first track.
        if (name.startsWith("trk.")) {
            name = name.substring(4);
            p = name.indexOf('.');
            if (p < 0) return;
            int nseg = Integer.parseInt(name.substring(3, p));
            GPX.gpx.trk[0].seg[nseg].affectvar(name.substring(p + 1), vn);
            return;
        }
        // "poi.All.field" sets the field on every waypoint, "poi.Current.field" on the current
        // one, any other name on the waypoint findpoi() returns; a name without a second dot is
        // ignored.
        if (name.startsWith("poi.")) {
            name = name.substring(4);
            p = name.indexOf('.');
            if (p < 0) return;
            String np = name.substring(0, p);
            if (np.equalsIgnoreCase("All")) {
                if (GPX.gpx.poi != null)
                    for (int waypt = 0; waypt < GPX.gpx.poi.length; waypt++)
                        GPX.gpx.poi[waypt].affectvar(name.substring(p + 1), vn);
            } else {
                if (np.equalsIgnoreCase("Current")) np = currentpoi;
                Waypoint pt = GPX.gpx.findpoi(np);
                if (pt != null) pt.affectvar(name.substring(p + 1), vn);
            }
            return;
        }
        // A name may carry an index, split off by Var.givevarname() and Var.givevarindice(); only
        // the first exact-case match is updated, combining its old value with vn through
        // Var.opevalue(), and unknown names are ignored.
        if (vars == null) return;
        String var = Var.givevarname(name);
        String indice = Var.givevarindice(name);
        int v = 0;
        while (v < vars.length) {
            if (var.equals(vars[v].getname())) {
                String resvar = Var.opevalue(vars[v].getvalue(this, indice), op, vn);
                vars[v].setvalue(this, indice, resvar);
                return;
            }
            v++;
        }
    }

    /**
     * Exact-case lookup; an unknown variable, or a script without variables, is not a timer.
     */
    public boolean isvartimer(String var) {
        int v = 0;
        if (vars == null) return false;
        while (v < vars.length) {
            if (var.equals(vars[v].getname())) return vars[v].istimer();
            v++;
        }
        return false;
    }

    public boolean isvartimerpaused(String var) {
        int v = 0;
        if (vars == null) return false;
        while (v < vars.length) {
            if (var.equals(vars[v].getname())) return vars[v].istimerpaused();
            v++;
        }
        return false;
    }

    public Var existvar(String var) {
        int v = 0;
        if (vars == null) return null;
        while (v < vars.length) {
            if (var.equals(vars[v].getname())) return vars[v];
            v++;
        }
        return null;
    }

    /**
     * Reads a value as text, then applies the index part of the name through
     * Var.getindiceofvalue() for every kind of name. game. names are matched case-sensitively
     * here, unlike in affectvar(), and some readable names such as minute, second and hour are not
     * in globals; unknown game. names give "".
     */
    public String givevarvalue(String vn) {

        String var = Var.givevarname(vn);
        String indice = Var.givevarindice(vn);

        if (var.startsWith("game.")) {
            vn = var.substring(5);
            switch (vn) {
                case "duration":
                    vn = "" + Game.getduree();
                    break;
                case "language":
                    vn = Misc.language;
                    break;
                case "device":
                    vn = "android";
                    break;
                case "input1":
                    vn = Game.saisie1;
                    break;
                case "input2":
                    vn = Game.saisie2;
                    break;
                case "minute":
                    vn = "" + Calendar.getInstance().get(Calendar.MINUTE);
                    break;
                case "random":
                    vn = "" + Game.getrandom();
                    break;
                case "second":
                    vn = "" + Calendar.getInstance().get(Calendar.SECOND);
                    break;
                case "day":
                    // Calendar counts Sunday as 1 to Saturday as 7; (d + 5) % 7 + 1 turns that
                    // into Monday = 1 to Sunday = 7, for example Monday 2 gives 1 and Sunday 1
                    // gives 7.
                    vn = "" + ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
                    break;
                case "poi":
                    vn = Game.getpoi(Game.getqcm());
                    break;
                case "qcm":
                    vn = "" + Game.getqcm();
                    break;
                case "date":
                    Date date = Calendar.getInstance().getTime();
                    vn = new SimpleDateFormat("yyyy-MM-dd").format(date);
                    break;
                case "hour":
                    vn = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    break;
                case "jour":
                    vn = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    break;
                case "mois":
                    vn = "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
                    break;
                case "annee":
                    vn = "" + Calendar.getInstance().get(Calendar.YEAR);
                    break;
                case "heure":
                    Date heure = Calendar.getInstance().getTime();
                    vn = new SimpleDateFormat("HH:mm:ss").format(heure);
                    break;
                case "input":
                    vn = Game.getsaisie();
                    break;
                case "zones":
                    vn = getzones();
                    break;
                case "httperror":
                    // May be null; savesession() skips null values.
                    vn = httperror;
                    break;
                case "distance":
                    vn = "" + Math.round(Carte.distanceparcourue);
                    break;
                case "afterproc":
                    vn = Game.getafterproc();
                    break;
                case "scancmd":
                    vn = Game.getscancmd();
                    break;
                default:
                    vn = "";
                    break;
            }
        } else if (var.startsWith("trk.")) {
            // Every trk. name reads the same value: the distance from the last known location to
            // the track, as an int, or "1000000" when there is no location or trackdistance()
            // returns false.
            if (MiscLocation.givelastlocation() == null || GPX.gpx.trackdistance(MiscLocation.givelastlocation().getLatitude(), MiscLocation.givelastlocation().getLongitude()) == false)
                vn = "1000000";
            else vn = "" + (int) GPX.gpx.disttrack;
        } else if (var.startsWith("poi.")) {
            // "poi.Name.field" returns the field of the first waypoint whose name matches ignoring
            // case; "Current" stands for the current waypoint. A missing part, waypoint list or
            // current waypoint gives "".
            String[] dvar = var.substring(4).split("\\.");
            vn = "";
            if (dvar.length >= 2) {
                String poi = dvar[0];
                if (poi.equalsIgnoreCase("Current")) poi = currentpoi;
                if (GPX.gpx.poi != null && poi != null) {
                    for (int p = 0; p < GPX.gpx.poi.length; p++)
                        if (poi.equalsIgnoreCase(GPX.gpx.poi[p].name)) {
                            vn = GPX.gpx.poi[p].givevarvalue(dvar[1]);
                            break;
                        }
                }
            }
        } else {
            vn = "";
            if (vars != null)
                for (int i = 0; i < vars.length; i++)
                    if (var.equals(vars[i].getname())) {
                        // The whole value is read with an empty index; the requested index is
                        // applied once, at the return.
                        vn = vars[i].getvalue(this, "");
                        break;
                    }
        }
        return Var.getindiceofvalue(this, vn, indice);
    }

    /**
     * Only text that starts with '#' is parsed; any other text is returned unchanged even if it
     * holds markers. Segments then alternate between variable names and literal text. Example:
     * "#a# is #b#" reads "a", keeps " is ", reads "b", giving value(a) + " is " + value(b).
     */
    public String changevar(String message) {
        String nmsf;
        if (message.startsWith("#") == false) return message;
        nmsf = "";
        int p2 = 0, nc = 0;
        while (true) {
            nc++;
            if (nc >= message.length()) break;
            int p1 = message.indexOf('#', nc);
            if (p1 < 0) break;
            String vn = message.substring(nc, p1);
            nmsf += givevarvalue(vn);
            nc = p1 + 1;
            if (nc >= message.length()) break;
            p2 = message.indexOf('#', nc);
            if (p2 < 0) {
                nmsf += message.substring(nc);
                break;
            }
            nmsf += message.substring(nc, p2);
            nc = p2;
        }
        return nmsf;
    }

    /**
     * game.distance is formatted for display: 1234.5 gives "1.235 km" with the default locale's
     * decimal separator, 850.7 gives "850 m" because the cast truncates. Other game. and poi.
     * names go through givevarvalue(); script variables use their display value with an exact name
     * and no index.
     */
    public String givedisplayvarvalue(String vn) {
        if (vn.startsWith("game.")) {
            if (vn.equalsIgnoreCase("game.distance"))
                if (Carte.distanceparcourue >= 1000)
                    return String.format("%.3f km", Carte.distanceparcourue / 1000);
                else return String.format("%d m", (int) Carte.distanceparcourue);
            return givevarvalue(vn);
        }
        if (vn.startsWith("poi.")) return givevarvalue(vn);
        String result = "";
        if (vars == null) return result;
        for (int i = 0; i < vars.length; i++)
            if (vn.equals(vars[i].getname())) {
                result = vars[i].getdisplayvalue();
                break;
            }
        return result;
    }

    /**
     * Returns the text with each #name# replaced by its value, plus a Boolean that is true only in
     * edit mode when a timer variable or game.distance was met. A leading "#{...}#" block is
     * dropped first. Example: "Score #pts# pts" with pts = 5 becomes "Score 5 pts". The search
     * restarts at the start after each replacement, so a '#' inside an inserted value is scanned
     * again; a '#' without a closing one ends the loop.
     */
    public List<Object> replacevarbyvalue(String mess, boolean edmode) {
        boolean istimer = false;
        int debut;
        if (mess.startsWith("#{")) {
            debut = mess.indexOf("}#");
            if (debut > 0) mess = mess.substring(debut + 2);
        }

        int i = mess.indexOf('#');
        while (i >= 0) {
            if (++i >= mess.length()) break; // se termine par une dièse
            int i2 = mess.indexOf('#', i);
            if (i2 < 0) break; // plus de dièse en fin de texte
            String vn = mess.substring(i, i2);
            if (edmode)
                if (isvartimer(vn) || vn.equals("game.distance"))
                    istimer = true;
            String nvar;
            if (edmode) nvar = givedisplayvarvalue(vn);
            else nvar = givevarvalue(vn);
            // i now points after the opening '#', so i - 1 cuts just before it, and i2 is moved
            // past the closing '#'.
            if (++i2 >= mess.length()) mess = mess.substring(0, i - 1) + nvar;
            else
                mess = mess.substring(0, i - 1) + nvar + mess.substring(i2);
            i = mess.indexOf('#');
        }
        // Carriage returns become newlines in the returned text.
        mess = mess.replaceAll("\r", "\n");
        List<Object> result = new ArrayList<Object>();
        result.add(mess);
        result.add(istimer);
        return result;
    }

    /**
     * Strips a leading "$" and any "#label" after the first character before an exact-case lookup,
     * so "$intro#start" finds "intro".
     */
    public Sequence findsequence(String seqname) {

        if (seqname == null) return null;
        if (seqname.startsWith("$")) seqname = seqname.substring(1);
        int p = seqname.indexOf("#");
        if (p > 0) seqname = seqname.substring(0, seqname.indexOf("#"));
        if (sequences == null) return null;
        for (int s = 0; s < sequences.length; s++)
            if (seqname.equals(sequences[s].getname()))
                return sequences[s];
        return null;
    }

    /**
     * Exact-case index of the sequence, or -1; unlike findsequence(), no "$" or "#" part is
     * stripped.
     */
    private int numsequence(String seqname) {
        if (sequences == null) return -1;
        for (int s = 0; s < sequences.length; s++)
            if (seqname.equals(sequences[s].getname()))
                return s;
        return -1;
    }

    //********************************************************

    public FrameLayout initflAR() {
        // Creates a transparent frame of the full normalised size and pushes it onto the overlay
        // stack; the caller must attach the returned layout to a view. closeflAR() pops it without
        // freeing its image or detaching its view.
        FrameLayout fl;
        fl = new FrameLayout(GPX.activity);
        addflrun(fl, new GameRect(0, 0, getnormwidth(), getnormheight()));
        Game.givecurrentflrun().setcolor(Color.TRANSPARENT);
        return fl;
    }

    /**
     * With an empty stack it returns before clearing runningAR.
     */
    public void closeflAR() {
        if (flarray.size() <= 0) return;
        flarray.remove(flarray.size() - 1);
        runningAR = false;
    }

    /**
     * While an AR sequence is active, only the top frame is emptied and the stack is kept.
     * Otherwise the base frame is rebuilt around the current runview, every overlay frame is
     * dropped and every task other than the current one is discarded.
     */
    public void initflrun() {
        if (endedAR() == false) {
            if (flarray.size() > 0) {
                Game.givecurrentflrun().freeimage();
                Game.givecurrentflrun().fl.removeAllViewsInLayout();
            }
            return;
        }
        fl_run = new GameFL(runview, new GameRect(0, 0, getnormwidth(), getnormheight()));
        fl_run.fl.removeAllViews();
        flarray = new ArrayList<GameFL>();
        cleantasks();
    }

    private void initgamerectvalues(int w, int h) {
        // Only the width sets the scale, since the fitted box keeps the normalised aspect ratio; a
        // box 1080 px wide for a 1600-unit game gives 0.675.
        GameRect.ratio = (float) w / getnormwidth();
    }

    /**
     * Fits the normalised area into the screen, first by width and, if that is too tall, by
     * height, with integer truncation. Example: a 1080x1920 screen and a vertical 16:9 game of
     * 900x1600 give 1080x1920 and a ratio of 1.2.
     */
    private void firstinitflrun() {
        int ctheight, ctwidth;

        ctwidth = Misc.width;
        ctheight = Misc.width * this.getnormheight() / this.getnormwidth();
        if (ctheight > Misc.height) {
            ctheight = Misc.height;
            ctwidth = Misc.height * this.getnormwidth() / this.getnormheight();
        }

        initgamerectvalues(ctwidth, ctheight);

        fullscreen();
    }

    /**
     * Sets up a run; total also resets tasks, variables and the open-waypoint sequence, while
     * triggers are always reset. firstinitflrun() must come before initflrun(), because
     * fullscreen() installs the new runview that initflrun() then wraps as fl_run.
     */
    private void initrun(boolean total) {

        new Thread() {
            @Override
            public void run() {
                getConnectedDevices(Misc.getwifiaddress());
            }
        }.start();

        running = true;
        finished = false;
        debutexec = System.currentTimeMillis();

        firstinitflrun();

        initflrun();
        // Removes any drag listener left on the run view.
        fl_run.fl.setOnDragListener(null);
        if (total == true) {
            inittasks();
            initvars();
            seqpoiopen = null;
        }
        inittriggers();
        if (triggers != null) {
            // Handler() binds to the calling thread's looper, so this must be called on a thread
            // that has one. A loop started by an earlier run is stopped first.
            if (handler != null) handler.removeCallbacks(triggers_run);
            handler = new Handler();
            handler.postDelayed(triggers_run, 1000);
        }
    }

    //********************************************************

    public void runseqalone(String seqname, String tag) {
        // Starts the named sequence, exact-case, at the given label in a new task marked alone, so
        // endseq() can end the run when it finishes; unknown names are ignored and runningAR is
        // cleared.
        int s = numsequence(seqname);
        if (s < 0) return;
        runningAR = false;
        newtask(true);
        currenttask.incstack(s, sequences[s].numetiq(tag));
        sequences[s].run(this);
    }

    /**
     * Same as runseqalone() but sets runningAR, so endseq() fires the 360 close command when this
     * task ends and endrun() is not called.
     */
    public void runseqAR(String seqname, String tag) {
        int s = numsequence(seqname);
        if (s < 0) return;
        runningAR = true;
        newtask(true);
        currenttask.incstack(s, sequences[s].numetiq(tag));
        sequences[s].run(this);
    }

    public void initial() {
        // Runs at most once per load: full reset, restore of the saved session, then the sequence
        // named exactly "init".
        if (isempty() == true) return;
        if (initiated == true) return;

        initiated = true;
        initrun(true);
        loadsession();

        runseqalone("init", null);
    }

    /**
     * null starts the first sequence found as a full game in a task that is not alone, or does
     * nothing if there is none. "name#label" starts that sequence alone without reinitialising. A
     * plain name starts a new alone task within a running full game, or otherwise reinitialises
     * with total set to false before starting alone.
     */
    public void run(String seqname) {
        int s;

        if (sequences == null) return;
        if (seqname == null) {
            for (s = 0; s < sequences.length; s++)
                if (sequences[s].isfirst() == true) {
                    runningall = true;
                    initrun(true);
                    loadsession();
                    finished = false;
                    runningAR = false;
                    newtask(false);
                    currenttask.incstack(s, 0);
                    sequences[s].run(this);
                    return;
                }
            return;
        }
        if (seqname.contains("#")) {
            String seqnametag = seqname.substring(seqname.indexOf("#") + 1);
            seqname = seqname.substring(0, seqname.indexOf("#"));
            runseqalone(seqname, seqnametag);
            return;
        }
        if (runningall) {
            s = numsequence(seqname);
            if (s >= 0) {
                debutexec = System.currentTimeMillis();
                // The base frame is rebuilt only when it holds a non-zero colour.
                if (fl_run.getcolor() != 0) initflrun();
                newtask(true);
                currenttask.incstack(s, 0);
                sequences[s].run(this);
            }
            return;
        } else {
            initrun(false);
            runseqalone(seqname, null);
        }
    }

    /**
     * Resumes the sequence at the top of the task's stack; the script must have sequences and
     * there must be a current or given task.
     */
    public void goon(Task task) {
        if (running == false) return;
        if (task != null) currenttask = task;
        sequences[currenttask.getseq()].goon(this);
    }

    /**
     * Handles events from running sequences: "#end" finishes the game, "#EndSequence" ends the
     * current sequence, "$name#label" calls a sequence, and "name" or "name#label" jumps to one.
     * Names are exact-case and unknown names are ignored.
     */
    public void gobranch(String ev, boolean endcurrent) {
        String tag = null, seqname = null;
        int i, s, p = 0;

        if (running == false) return;
        // p stays 0 when '#' comes first, as in "#end", so such events are not split.
        if (ev.indexOf('#') > 0)
            p = ev.indexOf('#');
        if (ev.equalsIgnoreCase("#end")) {
            finished = true;
            forceend();
            return;
        }

        if (ev.equalsIgnoreCase("#EndSequence")) {
            endseq();
            return;
        }

        // A call pushes the sequence on top of the current task's stack, keeping the caller below
        // it, so endseq() later resumes the caller through goon(); a current task must exist.
        if (ev.startsWith("$")) {
            seqname = ev.substring(1);
            i = seqname.indexOf('#');
            if (i > 0) {
                tag = seqname.substring(i + 1);
                seqname = seqname.substring(0, i);
            }
            for (s = 0; s < sequences.length; s++)
                if (sequences[s].getname().equals(seqname)) {
                    currenttask.incstack(s, sequences[s].numetiq(tag));
                    sequences[s].run(this);
                    break;
                }
            return;
        }

        // "name#tag": the sequence name before '#', the tag after
        if (p > 0) {
            tag = ev.substring(p + 1);
            ev = ev.substring(0, p);
        }
        for (s = 0; s < sequences.length; s++)
            if (sequences[s].getname().equals(ev)) {
                // Jumping to the first sequence without a label restarts the whole game with fresh
                // tasks, variables and triggers.
                if (sequences[s].isfirst() == true && tag == null) {
                    inittasks();
                    initvars();
                    seqpoiopen = null;
                    inittriggers();
                    newtask(false);
                    currenttask.incstack(s, 0);
                    sequences[s].run(this);
                    return;
                }
                if (currenttask == null) newtask(true);
                // The case of the first sequence without a label has already returned, so the
                // second half of this test always holds here and the choice rests on endcurrent:
                // replace the top entry of the stack, or clear the whole stack.
                if (endcurrent && (tag != null || sequences[s].isfirst() == false)) {
                    currenttask.decstack();
                    currenttask.incstack(s, sequences[s].numetiq(tag));
                    sequences[s].run(this);
                } else {
                    currenttask.clearstack();
                    currenttask.incstack(s, sequences[s].numetiq(tag));
                    sequences[s].run(this);
                }
                return;
            }
    }

    public void endrun(boolean wasinitseq) {
        // Does nothing unless the caller passes true; endseq() passes hasinitsequence(), so a
        // script without an "init" sequence stays on the game screen when a lone sequence ends.
        // running is left true.
        if (running == false || wasinitseq == false) return;
        Misc.stopson();
        endfullscreen();
    }

    /**
     * Saves the session each time a sequence ends, then pops it. A procedure with a pending
     * afterproc branches there, replacing the top entry of the stack. An empty alone task ends the
     * task and may end the run or close the AR view; an empty shared task is ended and the
     * previous task, if any, is resumed.
     */
    public void endseq() {
        if (running == false) return;
        savesession();
        System.gc();

        // Read before decstack(), which drops this entry.
        int currj = currenttask.getseq();
        currenttask.decstack();

        if (sequences[currj].isprocedure()
                && getafterproc().isEmpty() == false) {
            gobranch(getafterproc(), true); // run afterproc
            return;
        }
        if (currenttask.isempty()) {
            if (currenttask.isalone()) {
                endtask();
                if (currenttask == null && runningall == false && !runningAR)
                    endrun(hasinitsequence());
                if (runningAR) {
                    runningAR = false;
                    Launch360.setparam("close");
                    Launch360.run();
                } else runningAR = false;
                return;
            } else endtask();
        }
        // With no task left, a standalone run ends, while a full game only clears a coloured base
        // frame and keeps running.
        if (currenttask != null) goon(null);
        else {
            if (runningall == false) endrun(hasinitsequence());
            else {
                Log.d("GAME", "Endseq");
                if (fl_run.getcolor() != 0) {
                    fl_run.freeimage();
                    fl_run.fl.removeAllViews();
                    fl_run.fl.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    public void forceend() {
        // Clears both running flags; the trigger loop stops itself on its next tick.
        if (running == false) return;
        running = false;
        runningall = false;
        Misc.stopson();
        endfullscreen();
    }

    public JSONObject savesession() {

        JSONObject jc, jessai;
        JSONArray jessais = null;
        int nbessai = 0;
        int s;
        String fn, content;

        fn = GPX.gpx.filename.substring(0, GPX.gpx.filename.length() - 3);
        fn = "@" + fn + "game.prf";
        File file = Misc.givefile(fn);
        if (file.exists()) file.delete();
        jc = new JSONObject();
        try {
            jc.put("Name", fn);

            if (vars != null) {
                jessais = new JSONArray();

                for (s = 0; s < globals.length; s++) {
                    if (globals[s].equalsIgnoreCase("random")
                            || globals[s].equalsIgnoreCase("poi")
                            || globals[s].equalsIgnoreCase("scancmd")
                            || globals[s].equalsIgnoreCase("httperror")
                            || globals[s].equalsIgnoreCase("httpnbre")) continue;
                    // zones is saved raw, not as the display count that game.zones reads.
                    String cvv = globals[s].equalsIgnoreCase("zones") ? zones : givevarvalue("game." + globals[s]);
                    if (cvv == null) continue;
                    jessai = new JSONObject();
                    try {
                        jessai.put("Name", "game." + globals[s]);
                        jessai.put("Value", cvv);
                    } catch (JSONException ex) {
                        return null;
                    }
                    jessais.put(nbessai, jessai);
                    nbessai++;
                }

                //******** Infos Waypoints aussi

                if (GPX.gpx.poi != null) {
                    for (s = 0; s < GPX.gpx.poi.length; s++) {
                        for (int w = 0; w < Waypoint.globals.length; w++) {
                            jessai = new JSONObject();
                            try {
                                String vn = "poi." + GPX.gpx.poi[s].name + "." + Waypoint.globals[w];
                                jessai.put("Name", vn);
                                jessai.put("Value", givevarvalue(vn));
                            } catch (JSONException ex) {
                                return null;
                            }
                            jessais.put(nbessai, jessai);
                            nbessai++;
                        }
                    }
                }

                //********
                for (s = 0; s < vars.length; s++) {
                    jessai = new JSONObject();
                    try {
                        jessai.put("Name", vars[s].getname());
                        jessai.put("Value", vars[s].getsavevalue());
                    } catch (JSONException ex) {
                        return null;
                    }
                    jessais.put(nbessai, jessai);
                    nbessai++;
                }
                jc.put("Vars", jessais);
            }

            // Indented by four spaces per level.
            content = jc.toString(4);


        } catch (JSONException ex) {
            return null;
        }

        if (content != null) Misc.ecrirefichierexterne(file, content);
        return jc;
    }

    /**
     * Dotted names are assigned through affectvar() with op 0; plain names restore their saved
     * value on every variable with that name.
     */
    private void affectvarsession(String name, String vn) {
        int i;
        if (name.indexOf('.') >= 0) {
            affectvar(name, 0, vn);
        } else {
            if (vars == null) return;
            for (i = 0; i < vars.length; i++)
                if (name.equals(vars[i].getname())) {
                    vars[i].setsavevalue(vn);
                }
        }
    }

    // charge variables de session rechargées depuis la sauvegarde
    private void loadsession() {
        // Reads the file written by savesession(); a missing or unparsable file leaves all values
        // as they are, and a JSON error keeps entries restored so far. Of the game. names,
        // affectvar() acts only on those it handles, so saved values such as date or duration are
        // read back but change nothing.
        int i;
        JSONArray jessais;
        JSONObject jc, js;
        String content, fn;

        fn = GPX.gpx.filename.substring(0, GPX.gpx.filename.length() - 3);
        fn = "@" + fn + "game.prf";
        content = Misc.lirefichierexterne(Misc.givefile(fn));
        if (content == null) return;
        jc = Misc.openjson(content);
        if (jc == null) return;
        try {
            if (jc.has("Vars")) {
                jessais = jc.getJSONArray("Vars");
                for (i = 0; i < jessais.length(); i++) {
                    js = jessais.getJSONObject(i);
                    affectvarsession(js.getString("Name"), js.getString("Value"));
                }
            }
        } catch (JSONException ex) {
        }
    }

    public void setderbyuser() {
        // Shows a progress dialog and queues a POST through HTTPManager carrying derbyuser with
        // "#temp.txt" as a file argument; the callback frees the command, then on the UI thread
        // closes the dialog and deletes that file.
        Misc.openprogressdialog("...");

        HTTPManager.newcommand(false, "https://www.derby-server.example/derbychange.php", "#temp.txt",
                "POST", derbyuser, false, 0, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        if (param != null) ((HTTPCommand) param).set_free();
                        Misc.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Misc.closeprogressdialog();
                                File file = Misc.givefile("#temp.txt");
                                file.delete();
                            }
                        });

                    }
                });
    }

    /**
     * Accepts an object, or an array whose first element is an object; each key is assigned
     * through affectvar() with op 0 and the value's string form. Example:
     * {"game.input":"abc","score":3} sets input to "abc" and score from "3". Null or unparsable
     * input changes nothing.
     */
    public void jsonstringtovars(String json) {
        String vn;
        JSONObject jo;

        if (json == null) return;
        if (json.startsWith("[")) jo = Misc.openjsontab(json).optJSONObject(0);
        else jo = Misc.openjson(json);
        if (jo == null) return;
        try {
            Iterator<String> iter = jo.keys();
            while (iter.hasNext()) {
                vn = iter.next();
                affectvar(vn, 0, jo.get(vn).toString());
            }
        } catch (org.json.JSONException ex) {
        }
    }

    /**
     * Builds a JSON object mapping each given name to its value from givevarvalue(), all as
     * strings.
     */
    public String varstojsonstring(String[] varnames) {
        JSONObject json = new JSONObject();
        try {
            for (int v = 0; v < varnames.length; v++) {
                String vn = varnames[v];
                json.put(vn, givevarvalue(vn));
            }
        } catch (JSONException ex) {
        }
        return json.toString();
    }

    //********************************************************************************

    private void fullscreen() {

        // Fits the normalised area in the screen like firstinitflrun() and centres it. Example:
        // 1080x1920 with a horizontal 4:3 game gives 1080x810 with dy = 555. When the top margin
        // is below givesize(25), all leftover height goes above the box. The new view becomes
        // runview; the map is shown only for a full game with a non-empty track.
        GPX.gpx.preparemarkers();

        Carte.resettrace(true);
        width = Misc.width;
        height = Misc.width * GPX.game.getnormheight() / GPX.game.getnormwidth();
        if (height > Misc.height) {
            height = Misc.height;
            width = Misc.height * GPX.game.getnormwidth() / GPX.game.getnormheight();
        }

        dx = (Misc.width - width) / 2;
        dy = (Misc.height - height) / 2;
        if (dy < Misc.givesize(25)) dy = Misc.height - height;
        FrameLayout run = MiscView.initv(new MiscRect(dx, dy, width, height));
        run.setId(R.id.framerun);
        GPX.game.setrunview(run);
        Common.mainview.setBackgroundColor(Color.BLACK);
        Common.mainview.addView(run);
        if (runningall && !GPX.gpx.isempty()) {
            Carte.hidemapaccessories();
            Common.showmap();
            Common.sizemap(true);
        } else Common.hidemap();
        Common.hidemenubar();
    }

    private void endfullscreen() {
        // With a first sequence: launch aftergame if set; otherwise a finished game ends the
        // module when only one track name is loaded, or goes back, and an unfinished one returns
        // to walking.
        if (GPX.game.hasfirstsequence()) {
            if (!GPX.game.aftergame.isEmpty())
                GPX.gpx.launchothergpx(GPX.game.aftergame);
            else {
                if (GPX.game.isfinished()) {
                    if (GPX.namegpx.size() == 1) GPX.gpx.endmodule();
                    else GPX.gpx.backarrow(false);
                } else {
                    Common.removebackgroundgame();
                    GPX.gpx.changestatus(GPX.STATE_WALK);
                }
            }
            return;
        }

        // Without a first sequence: back to walking only if the script has an "init" sequence, a
        // back-arrow step when unfinished, and the time is stored as the last user touch.
        Common.removebackgroundgame();
        if (GPX.game.hasinitsequence()) GPX.gpx.changestatus(GPX.STATE_WALK);
        if (GPX.game.isfinished() == false) GPX.gpx.backarrow(true);
        Carte.lastusertouch = System.currentTimeMillis();
    }

}
