/*
 * Talks to a cloud file service over HTTP to exchange a token, list files and move files between a
 * local directory and a fixed remote folder. Each request goes through HTTPManager with the
 * response written to a temporary file; the callback frees the command, switches to the UI thread,
 * parses the JSON and deletes that file before calling fok. Batch downloads and uploads walk a
 * shared list with a shared index, each file's callback starting the next, so one batch runs at a
 * time. Success or failure reaches fok through its param as a boolean.
 */
package com.brirolio.misclib;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud
{
    private final static String CLOUD="https://cloud-service.example/";
    /**
     * Remote folder that every listed, loaded and uploaded path sits under.
     */
    private final static String DIRCLOUD="tracks";

    /**
     * Set by getlistfiles; null until the first listing finishes.
     */
    public static JSONArray cloud;

    public static void authenticate(String token, final ParamRunnable fok)
    {
        // The token is sent as a query parameter and fok receives the parsed response object as
        // its param.
        HTTPManager.newcommand(false, CLOUD + "code?code="+token, "#temp.txt", "GET", null, false, 0,
                new ParamRunnable(null)
                {
                    @Override
                    public void run()
                    {
                        if (param!=null) ((HTTPCommand)param).set_free();
                        Misc.activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                JSONObject json = Misc.lirejson("#temp.txt");
                                Misc.givefile("#temp.txt").delete();

                                if (fok!=null)
                                {
                                    fok.setparam(json);
                                    fok.run();
                                }
                            }
                        });
                    }
                });
    }

    public static void getlistfiles(final ParamRunnable fok)
    {
        // With no token the call returns without running fok.
        if (User.token.isEmpty()) return;
        HTTPManager.newcommand(false, CLOUD + "files?token="+User.token+"&root="+DIRCLOUD, "#temp.txt", "GET", null, false, 0,
                new ParamRunnable(null)
                {
                    @Override
                    public void run()
                    {
                        if (param!=null) ((HTTPCommand)param).set_free();
                        Misc.activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                cloud = Misc.lirejsontab("#temp.txt");
                                Misc.givefile("#temp.txt").delete();

                                if (fok!=null)
                                    fok.run();
                            }
                        });
                    }
                });
    }

    public static void downloadfile(final String file, final ParamRunnable fok)
    {
        // The remote name is the folder plus the file, e.g. "a.gpx" becomes tracks/a.gpx; locally
        // the same name is placed under downdir.
        HTTPManager.newcommand(false, CLOUD + "load?token="+User.token+"&name="+DIRCLOUD+"/"+file, "#temp.txt", "GET", null, false, 0,
                new ParamRunnable(null)
                {
                    @Override
                    public void run()
                    {
                        if (param!=null) ((HTTPCommand)param).set_free();
                        Misc.activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                JSONObject json = Misc.lirejson("#temp.txt");
                                Misc.givefile("#temp.txt").delete();

                                File target = Misc.givefile(downdir+file);
                                // A response with an error key, or a name that resolves outside
                                // downdir, counts as failure and nothing is written.
                                if (!json.has("error") && isinside(Misc.givefile(downdir), target))
                                {
                                    String data = json.optString("data");
                                    // The writer appends, so a local copy is replaced, not added to.
                                    target.delete();
                                    Misc.ecrirefichierexterne(target,data);
                                    fok.param=true;
                                    if (fok!=null) fok.run();
                                } else
                                {
                                    fok.param=false;
                                    if (fok!=null) fok.run();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Compares canonical paths so ".." segments and links are resolved first. A separator is added
     * to the base, so base /data/x accepts /data/x/a.gpx but not /data/xy/a.gpx, and the base
     * itself is rejected. If either path cannot be resolved the answer is false.
     */
    private static boolean isinside(File base, File target)
    {
        try
        {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Shared by the download and upload chains; each batch resets both.
     */
    private static ArrayList<String> tabdown;
    private static int tabindex;
    /**
     * Downloads tabdown[tabindex], and its callback moves on to the next entry. The chain stops at
     * the first failure with param false, and ends with param true once every entry has arrived.
     */
    private static void downloadonefile(final ParamRunnable fok)
    {
        if (tabindex>=tabdown.size())
        {
            fok.param=true;
            fok.run();
            return;
        }

        Misc.msgprogressdialog("Downloading "+tabdown.get(tabindex));
        Cloud.downloadfile(tabdown.get(tabindex), new ParamRunnable(null)
        {
            @Override
            public void run()
            {
                if ((boolean)param==false)
                {
                    fok.param=false;
                    fok.run();
                    return;
                }
                // The next step starts from inside this callback, which runs on the UI thread, so
                // files download one after another, never in parallel.
                tabindex++;
                downloadonefile(fok);
            }
        });
    }

    /**
     * Local directory of the current batch, with a trailing slash when not empty so entry names
     * can be appended directly.
     */
    private static String downdir="";
    public static void downloadfiles(String dirdest, ArrayList<String> files, final ParamRunnable fok)
    {
        // An empty list reports failure right away rather than success.
        if (files.size()==0)
        {
            fok.param=false;
            fok.run();
            return;
        }

        downdir=dirdest;
        // E.g. "trips" becomes "trips/", so "a.gpx" maps to "trips/a.gpx"; an empty value keeps
        // entry names as given.
        if (!downdir.isEmpty()) downdir+="/";

        tabdown=files;
        tabindex=0;

        downloadonefile(fok);
    }


    /**
     * Sends the whole file in one POST as JSON: its name, item 0, its content as Base64 without
     * line breaks and an ending flag. Success means a status of ok in any letter case; a missing
     * or different status gives false.
     */
    private static void uploadfile(File file, String dir, final ParamRunnable fok)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("file",file.getName());
            json.put("item",0);
            json.put("text",Base64.encodeToString(Misc.lirefichierbinaire(file), Base64.NO_WRAP));
            json.put("ending",true);
            String str = json.toString();

            // The remote name ends in a slash, e.g. tracks/ or tracks/images/, and the file name
            // itself travels in the body.
            HTTPManager.newcommand(false, dir.isEmpty()?CLOUD+"uploadfile?token="+User.token+"&name="+DIRCLOUD+"/":CLOUD + "uploadfile?token="+User.token+"&name="+DIRCLOUD+"/"+dir+"/", "#temp.txt", "POST", str, false, 0,
                    new ParamRunnable(null)
                    {
                        @Override
                        public void run()
                        {
                            if (param!=null) ((HTTPCommand)param).set_free();

                            Misc.activity.runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    JSONObject json = Misc.lirejson("#temp.txt");
                                    Misc.givefile("#temp.txt").delete();

                                    if (json.has("status"))
                                        try
                                        {
                                            String status = json.getString("status");
                                            if (status.equalsIgnoreCase("ok"))
                                            {
                                                fok.param=true;
                                                if (fok!=null) fok.run();
                                                return;
                                            }
                                    } catch (JSONException e) { }

                                    fok.param=false;
                                    if (fok!=null) fok.run();

                                }
                            });
                        }
                    });



        } catch (JSONException e) { }
    }

    /**
     * Uploads the current entry and moves on from its callback. Entries that are not files, or
     * whose names end in neither .gpx nor .jpg, are skipped without a request; a failed upload
     * stops the chain with param false.
     */
    private static void uploadonefile(final ParamRunnable fok)
    {
        if (tabindex>=tabdown.size())
        {
            fok.run();
            return;
        }

        File file = Misc.givefile(downdir+tabdown.get(tabindex));
        String dir="";
        // An entry such as images/p.jpg goes to the remote images folder, while its local path is
        // downdir plus the whole entry.
        if (tabdown.get(tabindex).startsWith("images/"))
            dir="images";

        if (file.isFile() == false)
        {
            tabindex++;
            uploadonefile(fok);
            return;
        }

        String name = file.getName();
        if (name.endsWith(".gpx") || name.endsWith(".jpg"))
        {
            Misc.msgprogressdialog("Uploading "+file.getName());
            uploadfile(file, dir,
                    new ParamRunnable(null)
                    {
                        @Override
                        public void run()
                        {
                            if ((boolean)param==false)
                            {
                                fok.param=false;
                                fok.run();
                                return;
                            }
                            tabindex++;
                            uploadonefile(fok);
                        }
                    });
        } else
        {
            tabindex++;
            uploadonefile(fok);
            return;
        }
    }

    /**
     * Mirrors downloadfiles, with the same empty-list failure and downdir handling. It shares
     * tabdown and tabindex with the download chain, so running both at once would mix their
     * positions.
     */
    public static void uploadfiles(String dirdest, ArrayList<String> files, final ParamRunnable fok)
    {
        if (files.size()==0)
        {
            fok.param=false;
            fok.run();
            return;
        }

        downdir=dirdest;
        if (!downdir.isEmpty()) downdir+="/";

        tabdown=files;
        tabindex=0;

        uploadonefile(fok);
    }

    public static void deletefile()
    {

    }


}
