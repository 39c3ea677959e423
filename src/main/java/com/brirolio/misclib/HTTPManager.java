/*
 * Runs HTTP commands through a table of 22000 HTTPCommand slots that all the static methods share,
 * so init must run first to allocate it. newcommand encodes the URL, takes a free slot and
 * launches at once only while fewer than four commands run; suite later starts waiting slots up to
 * that limit. waitflush completes flushing commands whose intermediate file is full, and it polls
 * again every 30 ms on the shared handler.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.net.URI;

public class HTTPManager {

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so delayed
     * flush polls run on that thread.
     */
    private static Handler customHandler = new Handler();
    private static final int NBMAXPARALLELE = 4 ;
    private static final int NBMAXGET = 22000 ;
    protected static Activity activity;
    private static HTTPCommand [] httpCommand;


    static public void init(Activity activity)
    {
        HTTPManager.activity = activity;
        httpCommand = new HTTPCommand[NBMAXGET];
        for (int i=0;i<NBMAXGET;i++) {
            httpCommand[i] = null ;
        }
    }

    /**
     * Escapes characters that URI.create rejects, and toASCIIString then percent-encodes non-ASCII
     * characters as UTF-8. For example "a b[1]" becomes "a%20b%5B1%5D". An existing "%" is left
     * unchanged, and any other rejected character makes URI.create throw IllegalArgumentException.
     */
    static private String convertcommand(String command) {
        String corrected = command.replace(" ", "%20")
                .replace("[", "%5B")
                .replace("\\","%5C")
                .replace("]","%5D")
                .replace("^","%5E")
                .replace("`","%60")
                .replace("{","%7B")
                .replace("}","%7D")
                .replace("|","%7C");
        URI uri = URI.create(corrected);
        return uri.toASCIIString();
    }


    /**
     * Scans in index order and replaces the first slot that is empty or whose command reports
     * dispo, dropping the old object. When every slot is busy it shows a toast and returns null.
     */
    static private HTTPCommand findhttpcommand(String command, String result, String methode, String body, int attendu, ParamRunnable call)
    {
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] == null) {
                httpCommand[i] = new HTTPCommand(activity, command, result, methode, body, attendu, call);
                return httpCommand[i];
            } else if (httpCommand[i].dispo()) {
                httpCommand[i] = new HTTPCommand(activity, command, result, methode, body, attendu, call);
                return httpCommand[i];
            }
        }
        Toast.makeText(activity, "Too much waiting get", Toast.LENGTH_SHORT).show();
        return null;
    }


    static public HTTPCommand newcommand(boolean canceByUser, String command, String result, String methode,
                                 String body, boolean suiteafterfail, int attendu, ParamRunnable call) {

        // Aborting happens before a slot is chosen, and aborted commands that are not yet dispo
        // keep their slots.
        if (canceByUser) {
            abortall();
        }

        HTTPCommand ht = findhttpcommand(convertcommand(command),result, methode, body, attendu, call);
        if (ht == null) return null;

        // When the result file already exists, the command is marked ok and its callback runs
        // synchronously, with no request sent. Otherwise any old result file is deleted first.
        if (suiteafterfail) {
            // on voit si le fichier existe déjà
            if (Misc.existfile(result) == true) {
                ht.set_ok();
                if (call != null) call.run();
                return ht;
            }
        } else {
            Misc.deletefile(result);
        }
        // The new command is not running yet, so it is not counted. With 3 running it launches;
        // with 4 it stays unlaunched for suite to start.
        int nb = 0;
        for (int i=0;i<NBMAXGET;i++)
            if (httpCommand[i] != null && httpCommand[i].isrunning())  nb++;
        if (nb < NBMAXPARALLELE) {
            ht.Launch();
        }
        return ht;
    }

    /**
     * Stored commands were encoded by convertcommand, so the raw string is encoded the same way
     * before comparing.
     */
    static public boolean existcommandencours(String command) {
        String s = convertcommand(command);
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && httpCommand[i].command.equals(s)) {
                if (httpCommand[i].isflushing() || httpCommand[i].isrunning() || httpCommand[i].iswaiting())
                return true;
            }
        }
        return false;
    }

    static public int nbcommandencours() {
        int nb = 0;
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && (httpCommand[i].dispo() == false || httpCommand[i].isaborting())) nb++;
        }
        return nb;
    }

    static public void abortall() {
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null) {
                httpCommand[i].set_abort();
            }
        }
    }


    /**
     * A flushing command counts as complete when its intermediate file length equals the expected
     * size. The boolean returned by renameTo is ignored.
     */
    static public void waitflush() {
        int nbflush = 0;
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && httpCommand[i].isflushing() ) {
                File resultinter = Misc.givefile(httpCommand[i].resultinter);
                if (httpCommand[i].size == resultinter.length()) {
                    // on a le file tout entier
                    httpCommand[i].set_ok();
                    // on renome le file
                    resultinter.renameTo(Misc.givefile(httpCommand[i].result));
                    if (httpCommand[i].call != null) httpCommand[i].call.run();
                } else {
                    nbflush ++ ;
                }
            }
        }
        // Another poll is posted only when no command is running.
        if (nbflush > 0 ) {
            if (httprunning() == false) attenteflush();
        }
    }

    static private boolean httprunning() {
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && httpCommand[i].isrunning() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing pending copies first keeps at most one queued run.
     */
    public static Runnable rflush = new Runnable() {
        public void run() {
            customHandler.removeCallbacks(rflush);
            waitflush();
        }
    };

    public static Runnable rsuite = new Runnable() {
        public void run() {
            customHandler.removeCallbacks(rsuite);
            suite();
        }
    };


    /**
     * Launches waiting slots in index order until four run. For example, with 2 running and
     * waiting commands in slots 5, 9 and 12, only slots 5 and 9 start.
     */
    static public void suite() {
        int nb = 0;

        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && httpCommand[i].isrunning())
                nb ++;
        }
        if (nb >= NBMAXPARALLELE) return;
        for (int i=0;i<NBMAXGET;i++) {
            if (httpCommand[i] != null && httpCommand[i].iswaiting())  {
                httpCommand[i].Launch();
                nb++;
                if (nb >= NBMAXPARALLELE) break;
            }
        }
    }

    static private void attenteflush() {
        customHandler.postDelayed(rflush, 30);
    }

}
