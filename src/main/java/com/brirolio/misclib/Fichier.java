package com.brirolio.misclib;

import android.graphics.Color;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One entry of the ChooseFile popup. file is null for the "Autres..." entry; prive means the file
 * is already in the app folder and is not copied.
 */
public class Fichier {
    public String text;
    public String text2;
    public int coul;
    public String nameimg;
    public File file;
    public boolean prive;

    /**
     * Returns start followed by the files of dir matching ext, sorted by name. Each gets the given prive.
     */
    public static Fichier[] listfichiers(File dir, String ext, Fichier[] start, boolean prive, ParamRunnable fok, ParamRunnable fcancel) {
        File[] fl = dir.listFiles();
        if (fl == null) return start;
        Arrays.sort(fl);
        ArrayList<Fichier> l = new ArrayList<>(Arrays.asList(start));
        for (File f : fl) {
            if (!f.isFile() || !hasextension(f.getName(), ext)) continue;
            Fichier fi = new Fichier();
            fi.text = f.getName();
            fi.text2 = DateFormat.getDateTimeInstance().format(new Date(f.lastModified())) + " - " + (f.length() + 1023) / 1024 + " Ko";
            fi.coul = Color.WHITE;
            fi.file = f;
            fi.prive = prive;
            l.add(fi);
        }
        return l.toArray(new Fichier[0]);
    }

    /**
     * ext may chain several extensions: ".jpg.png" accepts both. Case is ignored.
     */
    public static boolean hasextension(String name, String ext) {
        for (String e : ext.toLowerCase().split("(?=\\.)"))
            if (!e.isEmpty() && name.toLowerCase().endsWith(e)) return true;
        return false;
    }
}
