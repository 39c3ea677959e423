/*
 * Models a course entry loaded from server JSON, a local JSON list file or indexed preference
 * keys, and drives asynchronous flows that check a user code against the server and download the
 * entry's archives. Instance methods convert between JSON and fields, split the '#'-separated
 * description and delete the files named after the entry. Static methods load and save the whole
 * list and chain HTTP callbacks, each of which frees its command and then hops to the UI thread
 * through Misc.activity before reading the downloaded temporary file. The flows share static
 * fields (fok, fnook, the message strings, parcoursnouv, checkindex), so starting a new flow
 * replaces the callbacks of one still waiting for a response.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parcours {

    public String code;
    public String prop;
    public String name;
    public String link;
    public String desc;
    public String desclong;
    public int size;
    public Date creation;
    public ArrayList<Parcours> child;

    /**
     * Optional fields filled only when their keys are present in JSON. A non-null Launch is what
     * makes createjsonparcours write them back.
     */
    public String Launch,Operation,Team,Login,Pseudo,Status,Param0,Param1;
    public int Id,Score,ParamNum;

    /**
     * Resets every field to its default: the main strings become empty and the optional strings
     * become null. child stays null when there are no children, rather than being an empty list.
     */
    private void init() {
        code="";
        prop="";
        name="";
        link="";
        desc="";
        desclong="";
        size=0;
        creation=new Date();
        child=null;
        Launch=null;
        Id=0;
        Operation=null;
        Team=null;
        Login=null;
        Pseudo=null;
        Status=null;
        Param0=null;
        Param1=null;
        Score=0;
        ParamNum=0;
    }

    public Parcours() {
        init();
    }

    /**
     * A null item leaves the defaults. A missing main key throws JSONException, which is
     * swallowed, so fields read before it keep their parsed values and later ones keep defaults.
     * For example, a missing "Desc" leaves code, prop, name and link set, while desc stays "" and
     * size stays 0.
     */
    public Parcours(JSONObject item) {
        init();
        if (item==null) return;
        try {
            code=item.getString("Code");
            prop=item.getString("Prop");
            name=item.getString("Name");
            link=item.getString("Lien");
            desc=item.getString("Desc");
            desclong=item.getString("Desclong");
            size=item.getInt("Size");
            creation=Misc.strtodate(item.getString("Date"),2);
            // The optional fields are read before "Child", so they are already set even if a child
            // entry fails to parse.
            fillderbyparcours(item);
            if (item.has("Child")) {
                JSONArray tab = item.getJSONArray("Child");
                // An empty "Child" array leaves child null, just like an absent key. Each child is
                // built recursively through this same constructor.
                if (tab.length() > 0) {
                    child = new ArrayList<Parcours>();
                    for (int i = 0; i < tab.length(); i++) {
                        child.add(new Parcours(tab.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Each key is read only if present, so absent keys keep their current values. A key present
     * with the wrong type throws, which skips all the keys after it.
     */
    public void fillderbyparcours(JSONObject item) {
        try {
            if (item.has("Launch"))
                Launch=item.getString("Launch");
            if (item.has("Id"))
                Id=item.getInt("Id");
            if (item.has("Operation"))
                Operation=item.getString("Operation");
            if (item.has("Team"))
                Team=item.getString("Team");
            if (item.has("Login"))
                Login=item.getString("Login");
            if (item.has("Pseudo"))
                Pseudo=item.getString("Pseudo");
            if (item.has("Status"))
                Status=item.getString("Status");
            if (item.has("Param0"))
                Param0=item.getString("Param0");
            if (item.has("Param1"))
                Param1=item.getString("Param1");
            if (item.has("Score"))
                Score=item.getInt("Score");
            if (item.has("ParamNum"))
                ParamNum=item.getInt("ParamNum");

        } catch (JSONException e) {}
    }

    /**
     * Writes every optional field without condition. JSONObject.put with a null value removes the
     * key, so null strings are simply absent from the result. That matches the has() checks in
     * fillderbyparcours.
     */
    public JSONObject getderbyparcours() {
        JSONObject item = new JSONObject();
        try {
            item.put("Launch",Launch);
            item.put("Id",Id);
            item.put("Operation",Operation);
            item.put("Team",Team);
            item.put("Login",Login);
            item.put("Pseudo",Pseudo);
            item.put("Status",Status);
            item.put("Param0",Param0);
            item.put("Param1",Param1);
            item.put("Score",Score);
            item.put("ParamNum",ParamNum);
        } catch (JSONException e) {}
        return item;
    }


    /**
     * Uses the same keys and date format as the JSON constructor, so an entry saved by saveall is
     * read back the same way by loadall. Children are serialized recursively.
     */
    public JSONObject createjsonparcours() {
        JSONObject item = new JSONObject();
        try {
            item.put("Code",code);
            item.put("Prop",prop);
            item.put("Name",name);
            item.put("Lien",link);
            item.put("Desc",desc);
            item.put("Desclong",desclong);
            item.put("Size",size);
            item.put("Date", Misc.datetostr(creation,2));
            // The optional block is written only when Launch is set, mirroring the optional reads
            // in fillderbyparcours.
            if (Launch!=null) {
                item.put("Launch",Launch);
                item.put("Id",Id);
                item.put("Operation",Operation);
                item.put("Team",Team);
                item.put("Login",Login);
                item.put("Pseudo",Pseudo);
                item.put("Status",Status);
                item.put("Param0",Param0);
                item.put("Param1",Param1);
                item.put("Score",Score);
                item.put("ParamNum",ParamNum);
            }
            if (child!=null) {
                if (child.size()>0) {
                    JSONArray tab = new JSONArray();
                    for (int i = 0; i < child.size(); i++) {
                        tab.put(child.get(i).createjsonparcours());
                    }
                    item.put("Child",tab);
                }
            }
        } catch (JSONException e) {}
        return item;
    }

    /**
     * A description starting with '#' is read as "#company#text". For "#A#B", split gives ["",
     * "A", "B"] and B is returned; for "#A#B#C" only B is returned. Any other description is
     * returned as is, and null is returned as null.
     */
    public String getdesc() {
        if (desc==null)
            return desc;
        if (!desc.startsWith("#"))
            return desc;
        String[] tabs=desc.split("#");
        if (tabs.length<3) return "";
        return tabs[2];
    }

    /**
     * Returns the part between the first two '#' signs. "#A" gives A, while "#" splits to an empty
     * array and gives "". A null description or one without a leading '#' gives "".
     */
    public String getcompany() {
        if (desc==null) return "";
        if (!desc.startsWith("#")) return "";
        String[] tabs=desc.split("#");
        if (tabs.length<2) return "";
        return tabs[1];
    }

    /**
     * Rejects null and any name containing '/' or the platform separator. This lets name be
     * concatenated into file names that stay in the directory Misc.givefile resolves.
     */
    private static boolean isfilename(String n) {
        return (n != null) && (n.indexOf('/') < 0) && (n.indexOf(File.separatorChar) < 0);
    }

    /**
     * Removes the five files derived from name, then recurses into every child. The delete results
     * are ignored, so files that do not exist cause no error.
     */
    public void delete() {
        // on efface tous les fichiers associés
        if (isfilename(name)) {
            File f;
            f= Misc.givefile(name +".gpx");
            f.delete();
            f= Misc.givefile(name +".game");
            f.delete();
            f= Misc.givefile("@"+name +".game.prf");
            f.delete();
            f= Misc.givefile(name +".zip");
            f.delete();
            f= Misc.givefile(name +".zipx");
            f.delete();
        }
        if (child!=null) {
            for (int i=0;i<child.size();i++) {
                child.get(i).delete();
            }
        }
    }

    /**
     * Index 0 uses bare keys such as "Pcode", while index 3 uses "Pcode3". An empty code returns
     * early with the other fields at their defaults, which is how loadall finds the end of the
     * list. The final value of creation comes from "Pcreation", and it is null when that key is
     * missing.
     */
    private void loadpref(Activity activity,int ind) {
        String st="";
        if (ind>0) st+=""+ind;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        code=sp.getString("Pcode"+st, "");
        if (code.isEmpty()) return;
        name=sp.getString("Pname"+st, "");
        prop=sp.getString("Pprop"+st, "");
        link=sp.getString("Plink"+st, "");
        size=sp.getInt("Psize"+st, 0);
        desc=sp.getString("Pdesc"+st, "");
        desclong=sp.getString("Pdesclong"+st, "");
        String datebrute;
        datebrute=sp.getString("Pdate"+st, null);
        creation=Misc.strtodate(datebrute,1);
        datebrute=sp.getString("Pcreation"+st, null);
        if (datebrute==null)
            creation=null;
        else
            creation=Misc.strtodate(datebrute,1);
        Login=sp.getString("PLogin"+st, null);
        Operation=sp.getString("POperation"+st, null);
        Launch=sp.getString("PLaunch"+st, null);
        Id=sp.getInt("PId"+st, 0);
    }

    /**
     * The preference scan stops at the first index whose code is empty. If "Pcode" and "Pcode1"
     * are set but "Pcode2" is empty, only two entries are returned, even when later indexes exist.
     * An array element that is not an object is skipped.
     */
    public static ArrayList<Parcours> loadall() {
        ArrayList<Parcours> list = new ArrayList<Parcours>();
        // When the JSON file can be read, it alone is used and the preference entries are ignored.
        JSONArray arr=Misc.lirejsontab("#rs.prf");
        if (arr!=null) {
            for (int i=0;i<arr.length();i++) {
                try {
                    list.add(new Parcours(arr.getJSONObject(i)));
                } catch(JSONException e) {}
            }
            return list;
        }
        int i=0;
        while (true) {
            Parcours parc = new Parcours();
            parc.loadpref(Misc.activity, i);
            if ((parc.code == null) || (parc.code.isEmpty())) break;
            list.add(parc);
            i++;
        }
        return list;
    }

    /**
     * The file is deleted first, so a null or empty list leaves no file at all. In that case the
     * next loadall falls back to the preference entries.
     */
    public static void saveall(ArrayList<Parcours> list) {
        Misc.deletefile("#rs.prf");
        if ((list==null) || (list.size()<=0)) return;
        JSONArray tab = new JSONArray();
        for (int i=0;i<list.size();i++) {
            tab.put(list.get(i).createjsonparcours());
        }
        Misc.ecrirefichierexterne(Misc.givefile("#rs.prf"),tab.toString());
    }

    /**
     * Size in megabytes of the second archive, set by checkcodeuser; 0 means there is none. When
     * it is 100, loadcode accepts a missing .zipx.
     */
    public static int sizezipx;
    private static ParamRunnable fok;
    private static ParamRunnable fnook;
    private static String  loading;
    private static String attention;
    /**
     * Cursor and current entry for check(), which keep their values between its asynchronous
     * steps.
     */
    private static int checkindex;
    private static Parcours parcourstocheck;

    /**
     * Checks one entry per request and re-enters itself from the callback, so requests never
     * overlap. The list is reloaded at each step, so checkindex always points into the currently
     * saved list. The chain ends when checkindex reaches the list size.
     */
    private static void check() {
        ArrayList<Parcours> list = loadall();
        if (checkindex>=list.size()) return;
        parcourstocheck=list.get(checkindex);
        // Every code request writes to the same "#temp.txt", so only one such request can be
        // handled at a time.
        HTTPManager.newcommand(false, "https://www.trailcodes.example/code.php?code="+parcourstocheck.code, "#temp.txt", "GET", null, false,0,new ParamRunnable(null) {
            @Override
            public void run() {
                if (param!=null)
                    ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonobj;
                        JSONArray tab = Misc.lirejsontab("#temp.txt");
                        // The temporary file is deleted right after it is read, so a failed later
                        // request cannot reuse a stale response.
                        Misc.givefile("#temp.txt").delete();
                        if ((tab!=null) && (tab.length()>0)) {
                            jsonobj = tab.optJSONObject(0);
                            if (jsonobj!=null) {
                                Parcours parc = new Parcours(jsonobj);
                                // A size mismatch removes the entry's files and its list slot
                                // without advancing the index, because the next entry moves into
                                // the same slot. For example, with three entries and a mismatch at
                                // index 1, the old entry 2 is checked next at index 1. A missing
                                // or empty response just advances the index.
                                if (parc.size != parcourstocheck.size) {
                                    // on supprime le jeu
                                    parcourstocheck.delete();
                                    // on supprime dans la liste
                                    ArrayList<Parcours> list = loadall();
                                    list.remove(checkindex);
                                    saveall(list);
                                    check();
                                    return;
                                }
                            }
                        }
                        checkindex++;
                        check();
                    }
                });
            }
        });
    }


    /**
     * Starts the chain at ind; passing 0 checks the whole saved list.
     */
    public static void checkall(int ind) {
        checkindex=ind;
        check();
    }


    // charge un code parcours apres qu'il ait été vérifié
    private static void loadcode() {
        // Requires parcoursnouv, fok, fnook and the message strings to be set beforehand by
        // checkcodeuser. Success is judged only by whether the target files exist after each
        // download.
        Misc.openprogressdialogbar(loading);
        HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name +".zip", "GET", null, false, parcoursnouv.size, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param!=null)
                    ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Misc.givefile(parcoursnouv.name +".zip").exists()) {
                            // With no second archive, success is reported as soon as the zip
                            // exists, and parcoursnouv is passed to fok.
                            if (sizezipx == 0) {
                                Misc.closeprogressdialog();
                                fok.setparam(parcoursnouv);
                                fok.run();
                                return;
                            }
                            // on va chercher le zip x
                            Misc.openprogressdialogbar(loading);
                            // The second archive comes from the same link with "x" appended. Its
                            // expected byte size is sizezipx times 1048576, so 3 gives 3145728.
                            HTTPManager.newcommand(false, parcoursnouv.link+"x", parcoursnouv.name +".zipx", "GET", null, false, sizezipx*1048576,new ParamRunnable(null) {
                                @Override
                                public void run() {
                                    if (param!=null)
                                        ((HTTPCommand)param).set_free();
                                    Misc.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Misc.closeprogressdialog();
                                            // If the .zipx is missing, the zip is removed too, so
                                            // a half-downloaded pair is not left on disk. The
                                            // exception is sizezipx equal to 100, which goes on to
                                            // success.
                                            if ((!Misc.givefile(parcoursnouv.name +".zipx").exists()) && (sizezipx!=100)) {
                                                Misc.givefile(parcoursnouv.name +".zip").delete();
                                                Alert.alerte(attention,errorload, 1,new ParamRunnable(null) {
                                                    @Override
                                                    public void run() {
                                                        if (fnook!=null)
                                                            fnook.run();
                                                    }
                                                },null);
                                                return;
                                            }
                                            fok.setparam(parcoursnouv);
                                            fok.run();
                                        }
                                    });
                                }
                            });
                            return;
                        }
                        // The zip was not downloaded: the error alert is shown and fnook runs
                        // after it is dismissed.
                        Misc.closeprogressdialog();
                        Alert.alerte(attention,errorload, 1,new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (fnook!=null)
                                    fnook.run();
                            }
                        },null);
                    }
                });
            }
        });
    }

    // interroge le serveur pour un code utilisateur
    public static void askcodeuser(String codeuser,ParamRunnable retour) {
        // Replaces only fok, and shows no dialog or alert. fok receives the first object of the
        // response, or null when there is none.
        fok=retour;
        HTTPManager.newcommand(false, "https://www.trailcodes.example/code.php?code="+codeuser, "#temp.txt", "GET", null, false,0,new ParamRunnable(null) {
            @Override
            public void run() {
                if (param!=null)
                    ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The parameter is cleared first so a result from an earlier call is not
                        // passed along.
                        fok.setparam(null);
                        JSONObject jsonobj;
                        JSONArray tab = Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        if ((tab!=null) && (tab.length()>0)) {
                            jsonobj = tab.optJSONObject(0);
                            if (jsonobj!=null) {
                                fok.setparam(jsonobj);
                            }
                        }
                        fok.run();
                    }
                });
            }
        });
    }

    private static String badcode;
    private static String errorload;

    /**
     * Stores the callbacks and message strings in static fields for loadcode and the alerts to
     * use. A response is accepted only when its first element is an object whose "Name" passes
     * isfilename.
     */
    public static void checkcodeuser(final String codeuser, int sizezipx, final boolean doalert, ParamRunnable retour, ParamRunnable ko,
                                     String loading, String attention, String badcode, String errorload) {
        Parcours.sizezipx=sizezipx;
        fok=retour;
        fnook=ko;
        Parcours.loading=loading;
        Parcours.attention=attention;
        Parcours.badcode=badcode;
        Parcours.errorload=errorload;
        Misc.openprogressdialog(loading);
        HTTPManager.newcommand(false, "https://www.trailcodes.example/code.php?code="+codeuser, "#temp.txt", "GET", null, false,0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param!=null)
                    ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonobj;
                        JSONArray tab = Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        if ((tab!=null) && (tab.length()>0)) {
                            jsonobj = tab.optJSONObject(0);
                            if ((jsonobj!=null) && isfilename(jsonobj.optString("Name"))) {
                                //on vérifie que la date est ok pour le jeu
                                Misc.closeprogressdialog();
                                parcoursnouv=new Parcours(jsonobj);
                                if (!parcoursnouv.desclong.isEmpty()) {
                                    // A desclong starting with 'V' is expected to hold a start
                                    // date in characters 1 to 10 and an end date from character
                                    // 12. A code used before the start date or after the end date
                                    // is rejected with the bad-code alert.
                                    if (parcoursnouv.desclong.charAt(0)=='V') { // on recherche une date de validité
                                        Date now = new Date();
                                        Date start=Misc.strtodate(parcoursnouv.desclong.substring(1,11),1);
                                        Date end=Misc.strtodate(parcoursnouv.desclong.substring(12),1);
                                        if (now.after(end) || now.before(start)) {
                                            Misc.closeprogressdialog();
                                            Alert.alerte(Parcours.attention,Parcours.badcode, 1,new ParamRunnable(null) {
                                                @Override
                                                public void run() {
                                                    if (fnook!=null)
                                                        fnook.run();
                                                }
                                            },null);
                                            return;
                                        }
                                    }
                                }
                                // on envoie l'alerte de la société si nécessaire
                                if (doalert && !codeuser.startsWith("ccl")) {
                                    String comp=Misc.getlanguage(parcoursnouv.getcompany(),null);
                                    if (comp.isEmpty()) comp="Randosmart";
                                    Alert.alerte(comp,Misc.getlanguage(parcoursnouv.getdesc(),null), 1,new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            loadcode();
                                        }
                                    },null);
                                } else {
                                    loadcode();
                                }
                                return;
                            }
                        }
                        // Reached when there is no response, the array is empty, or the name is
                        // rejected. All of these give the bad-code alert followed by fnook.
                        Misc.closeprogressdialog();
                        Alert.alerte(Parcours.attention,Parcours.badcode, 1,new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (fnook!=null)
                                    fnook.run();
                            }
                        },null);
                    }
                });
            }
        });
    }

    /**
     * checking guards a 4-second timeout. Whichever of the timeout or the response runs first
     * clears it, and the other returns. The handler is created on the calling thread, so that
     * thread needs a Looper.
     */
    private static Handler playhandler;
    private static boolean checking;
    /**
     * updatecodeuser compares the fetched size with parcoursprev.size, so parcoursprev must be set
     * before the call.
     */
    public static Parcours parcoursnouv,parcoursprev;

    /**
     * If the server reports the same size as parcoursprev, success is reported without
     * downloading. Otherwise the archive is downloaded to a .tmp file and replaces the .zip only
     * once that file exists, so a failed download keeps the old zip. The progress bar for that
     * download uses the static loading text set by checkcodeuser, not this method's loading
     * parameter.
     */
    public static void updatecodeuser(final String codeuser, ParamRunnable retour, ParamRunnable retnon, String loading) {
        fok=retour;
        fnook=retnon;
        Misc.openprogressdialog(loading);
        checking=true;
        playhandler = new Handler();
        playhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!checking) return;
                checking = false;
                Misc.closeprogressdialog();
                fnook.run();
            }
        }, 4000); // 4 secondes pour répondre

        HTTPManager.newcommand(false, "https://www.trailcodes.example/code.php?code="+codeuser, "#temp.txt", "GET", null, false,0,new ParamRunnable(null) {
            @Override
            public void run() {
                if (param!=null)
                    ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once checking is cleared here, the timeout does nothing, even if the
                        // archive download that follows takes longer than 4 seconds.
                        if (!checking) return;
                        checking=false;
                        JSONObject jsonobj;
                        JSONArray tab = Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        Misc.closeprogressdialog();
                        if ((tab!=null) && (tab.length()>0)) {
                            jsonobj = tab.optJSONObject(0);
                            if ((jsonobj!=null) && isfilename(jsonobj.optString("Name"))) {
                                parcoursnouv=new Parcours(jsonobj);
                                if (parcoursnouv.size==parcoursprev.size) {
                                    fok.setparam(parcoursnouv);
                                    fok.run();
                                    return;
                                }
                                Misc.openprogressdialogbar(Parcours.loading);
                                HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name +".tmp", "GET", null, false, parcoursnouv.size,new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        if (param!=null)
                                            ((HTTPCommand)param).set_free();
                                        Misc.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Misc.closeprogressdialog();
                                                File f = Misc.givefile(parcoursnouv.name +".tmp");
                                                if (f.exists()) {
                                                    // The old zip is removed first so the rename has a
                                                    // free target.
                                                    Misc.deletefile(parcoursnouv.name+".zip");
                                                    f.renameTo(Misc.givefile(parcoursnouv.name +".zip"));
                                                    fok.setparam(parcoursnouv);
                                                    fok.run();
                                                } else {
                                                    fnook.run();
                                                }
                                            }
                                        });
                                    }
                                });
                                return;
                            }
                        }
                        // A missing response, an empty array or a rejected name ends in fnook
                        // without any alert.
                        fnook.run();
                    }
                });
            }
        });
    }

}
