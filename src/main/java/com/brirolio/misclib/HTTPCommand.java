package com.brirolio.misclib;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One slot of the HTTPManager pool: waiting, running, flushing, ok, free (or aborting).
 * The reply goes to a file of its own, resultinter, and size
 * becomes its length; HTTPManager.waitflush then renames it to result and runs call, whose param
 * is this command. A failed request leaves no file, so the callback finds no result.
 */
public class HTTPCommand {
    private static final int WAITING = 0, RUNNING = 1, FLUSHING = 2, OK = 3, FREE = 4, ABORTING = 5;
    private static int nbinter = 0;

    private Activity activity;
    String command;
    String result;
    String resultinter;
    long size;
    ParamRunnable call;
    private String methode;
    private String body;
    private int attendu;
    private volatile int etat = WAITING;

    public HTTPCommand(Activity activity, String command, String result, String methode, String body, int attendu, ParamRunnable call) {
        this.activity = activity;
        this.command = command;
        this.result = result;
        this.resultinter = result + "." + (nbinter++) + ".tmp";
        this.methode = methode;
        this.body = body;
        this.attendu = attendu;
        this.call = call;
        if (call != null) call.param = this;
    }

    public boolean dispo() { return etat == FREE; }
    public boolean isrunning() { return etat == RUNNING; }
    public boolean isflushing() { return etat == FLUSHING; }
    public boolean iswaiting() { return etat == WAITING; }
    public boolean isaborting() { return etat == ABORTING; }
    public void set_ok() { etat = OK; }
    public void set_free() { etat = FREE; }

    /**
     * A waiting command is freed at once; a running one stops at its next read and leaves no file.
     */
    public void set_abort() {
        if (etat == WAITING) etat = FREE;
        else if (etat == RUNNING) etat = ABORTING;
    }

    public void Launch() {
        etat = RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfert();
            }
        }).start();
    }

    private void transfert() {
        File f = Misc.givefile(resultinter);
        long n = 0;
        HttpURLConnection c = null;
        try {
            f.getParentFile().mkdirs();
            c = (HttpURLConnection) new URL(command).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestMethod(methode);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            int pct = -1;
            for (int k = in.read(buf); k > 0 && etat == RUNNING; k = in.read(buf)) {
                out.write(buf, 0, k);
                n += k;
                // The progress bar opened by the caller follows the expected size.
                if (attendu > 0 && Math.min(100, n * 100 / attendu) != pct) {
                    pct = (int) Math.min(100, n * 100 / attendu);
                    final int p = pct;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Misc.percentprogressdialog(p);
                        }
                    });
                }
            }
            out.close();
            in.close();
        } catch (IOException e) {
            n = -1;
        }
        if (c != null) c.disconnect();
        if (n < 0 || etat == ABORTING) {
            f.delete();
            n = 0;
        }
        size = n;
        etat = (etat == ABORTING) ? FREE : FLUSHING;
        activity.runOnUiThread(HTTPManager.rflush);
        activity.runOnUiThread(HTTPManager.rsuite);
    }
}
