/*
 * Bundles static Android helpers built around one Activity kept in a shared field: screen metrics,
 * app information, a single progress dialog, files under the app's external files directory,
 * bitmaps, zip archives, JSON, dates, sound, speech, recording, store links and reflection-based
 * JSON mapping. init must run before the file, dialog, asset, package and media helpers, because
 * they read activity without checking it. initMetrics must run before givesize, isportrait,
 * istablet and islongdevice give non-zero answers. Relative file names resolve against
 * getExternalFilesDir("") through givefile, givepath and givedir. ecrirefichierbinaire creates
 * subfolders on demand and is the common write path for bitmaps, thumbnails, unzip and
 * loadfromzip. Player, speech engine, recorder and dialog live in static fields, so a later call
 * can stop, query or reuse what an earlier call created.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Misc {
	/**
	 * Storage roots captured by init from getExternalFilesDirs; existsdcard only looks at how many
	 * roots there are.
	 */
	private static File[] extern;

    /**
     * Shared by every helper that touches files, assets, packages, dialogs or media; set by init
     * and read without null checks, so those helpers throw NullPointerException before init.
     */
    public static Activity activity;

    public static MiscPermission miscpermission;

    /**
     * The only progress dialog; the open, msg, percent and close methods all work on it, and null
     * means none is showing.
     */
    private static ProgressDialog ddialog;

	/**
	 * Current player: lanceson replaces it, stopson stops, releases and nulls it, and sonplaying
	 * reads it.
	 */
	protected static MediaPlayer mplayer;
	/**
	 * Speech engine created on the first lanceTTS call and reused by later calls.
	 */
	private static TextToSpeech tts;
    /**
     * Recorder held between recordfile and endrecord; null when nothing is recording.
     */
    private static MediaRecorder mRecorder;

    /**
     * Start time in milliseconds for debug timestamps; 0 means the clock has not been started.
     */
    private static long timedebug = 0;
    /**
     * Two-letter language code set by init, changed by setlanguage and used by getlanguage to pick
     * a translation.
     */
    public static String language;

    /**
     * Chunk size, 8 KiB, for reading each file in zipfile and for its buffered input stream.
     */
    private static final int ZIPBUFFER_SIZE = 8 * 1024;

    private static DisplayCutout displaycutout;

    /**
     * Screen size in pixels from initMetrics; rotate swaps them, and both stay 0 until initMetrics
     * runs.
     */
    public static int width, height;

    /**
     * Pixels per density-independent unit from initMetrics; givesize multiplies by it.
     */
    private static float density;
	/**
	 * Physical screen diagonal in inches, computed in initMetrics and compared with 7 by istablet.
	 */
	public static double diagonal;

	// A placer dans la méthode onCreate
	public Misc(Activity a){
	    // All state is static, so every new instance runs init again and resets the shared dialog,
	    // player and speech references.
	    init(a);
    }

    /**
     * Must run before the other helpers; it only drops the dialog, player and speech references
     * and does not dismiss or release what they held.
     */
    public static void init(Activity a){
        activity = a;

        miscpermission = new MiscPermission();

        ddialog = null;
		mplayer = null;
		tts = null;

        // Read once, so storage that appears later is not counted by existsdcard until init runs
        // again.
        extern = activity.getExternalFilesDirs("");

        language = Locale.getDefault().getLanguage();
        // Keeps the first two letters of the locale language code, the same trimming that
        // setlanguage applies when it falls back to the device language.
        if (language.length() > 2) language = language.substring(0, 2);
    }

	// A placer dans la méthode onResume
	public static void initMetrics(DisplayMetrics m){
        // A null argument keeps the previous values, which are all 0 before the first call.
        if (m != null) {
            density = m.density;
            width = m.widthPixels;
            height = m.heightPixels;
            // Pixels divided by dots per inch gives inches; for 1080 by 2340 pixels at 400 dpi on
            // both axes this is 5.85 and 2.7, so diagonal is about 6.44.
            float x = m.heightPixels / m.ydpi;
            float y = m.widthPixels / m.xdpi;
            diagonal = Math.sqrt(x * x + y * y);
        }
	}

	/**
	 * Exits at once below API 28, where DisplayCutout does not exist, or when displaycutout is
	 * already set.
	 */
	public static void initcutout(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        if (displaycutout != null) return;
        activity.getWindow().getDecorView().getRootWindowInsets();
    }

	/**
	 * Both branches perform the same swap, so width and height trade places whatever the current
	 * orientation.
	 */
	public static void rotate(){
        if (isportrait()){
            int i = width;
            width = height;
            height = i;
        } else {
            int i = width;
            width = height;
            height = i;
        }
    }

	/**
	 * A square screen, or width and height both still 0, counts as landscape.
	 */
	public static boolean isportrait(){
        return width < height;
	}

	public static boolean istablet(){
		// Uses the inches from initMetrics, so before that call diagonal is 0 and the answer is
		// false.
		return diagonal >= 7;
	}

	public static boolean islongdevice(){
	    // Ratio of long side to short side in either orientation: 1080 by 2340 gives about 2.17
	    // and returns true, and 1080 by 1920 gives about 1.78 and returns false. With both sizes 0
	    // the ratio is NaN and the result is false.
	    float f = (float)width / height;
	    if (f < 1) f = 1 / f;
	    return f > 1.9f;
    }

	/**
	 * labelRes is 0 when the label is declared as a literal string rather than a resource; the
	 * method then returns "".
	 */
	public static String getnameapp(){
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? "" : activity.getString(stringId);
	}

	/**
	 * Same as getversion, but it also returns "" when the app label is not a string resource, even
	 * if a version name exists.
	 */
	public static String getversionapp(){
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        if (stringId == 0) return "";
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }

    public static float getdensity(){
        return density;
    }

	/**
	 * Converts density-independent units to pixels and truncates: base 24 at density 2.75 gives
	 * 66. The result is 0 before initMetrics sets density.
	 */
	public static int givesize(int base){
        return (int)(base * density);
    }

    /**
     * Reads versionName of the app's own package, or returns "" if the package lookup fails.
     */
    public static String getversion(){
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }

    /**
     * Returns the package name reported by PackageManager for the app's own package, or "" if the
     * lookup fails.
     */
    public static String getpackagename(){
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.packageName;
    }

    /**
     * Finishes the activity and then ends the whole process, so code after this call does not run.
     */
    public static void closeapp(){
        activity.finish ();
        System.exit(0);
    }

    /**
     * Shows an indeterminate spinner that the user cannot dismiss, so closeprogressdialog must be
     * called to remove it.
     */
    public static void openprogressdialog(String texte){
        // When a dialog is already open only its message changes; its style and maximum stay as
        // they were, so a spinner stays a spinner even if the bar variant is called next.
        if (ddialog != null){Misc.ddialog.setMessage(texte); return;}
        ddialog = new ProgressDialog(activity);
        ddialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        ddialog.setCancelable(false);
        ddialog.setMessage(texte);
        ddialog.setTitle("");
        ddialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ddialog.show();
    }

    /**
     * Horizontal bar variant whose progress runs from 0 to 100, driven by percentprogressdialog.
     */
    public static void openprogressdialogbar(String texte){
        if (ddialog != null){Misc.ddialog.setMessage(texte); return;}
        ddialog = new ProgressDialog(activity);
        ddialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        ddialog.setCancelable(false);
        ddialog.setMessage(texte);
        ddialog.setTitle("");
        ddialog.setMax(100);
        ddialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ddialog.show();
    }

    /**
     * Does nothing when no dialog is open, so it can be called from code that never opened one.
     */
    public static void msgprogressdialog(String texte){
        if (ddialog == null) return;
        Misc.ddialog.setMessage(texte);
    }

    /**
     * Takes a percentage because the bar variant sets its maximum to 100; ignored when no dialog
     * is open.
     */
    public static void percentprogressdialog(int pourcent){
        if (ddialog == null) return;
        Misc.ddialog.setProgress(pourcent);
    }

    /**
     * Can be called with no dialog open; it always leaves ddialog null so the next open builds a
     * new dialog.
     */
    public static void closeprogressdialog(){
        if (ddialog != null){
            Misc.ddialog.dismiss();
        }
        ddialog = null;
    }

    /**
     * Appends a line to "#debug.txt" in the external files directory, stamped with the time
     * elapsed since the clock last started; inter false restarts both the clock and the file.
     */
    public static void debug(String text, Boolean inter){
        // The clock restarts when inter is false or when it has never been started, so the first
        // line of a sequence shows 0:0.0.
        if (!inter || timedebug == 0){timedebug = System.currentTimeMillis();};
        long t = System.currentTimeMillis() - timedebug;
        // Minutes, seconds and milliseconds without padding: t = 125430 gives "2:5.430 -> ", and t
        // = 125005 gives "2:5.5 -> ".
        String temps = t / 60000 + ":" + (t % 60000) / 1000 + "." + t % 1000 + " -> ";

        String s = temps + text + "\n";
        File file = givefile("#debug.txt");
        // With inter false the old log is deleted first, so that call leaves a file holding only
        // its own line.
        if (!inter){if (file.exists()) file.delete();};
        try {file.createNewFile();} catch (IOException e) {}
        try {
            // Opened in append mode, so lines written with inter true pile up after the first one.
            FileOutputStream fs = new FileOutputStream(file, true);
            fs.write(s.getBytes());
            fs.close();
        } catch (IOException e) {}
    }

    /**
     * True only when getExternalFilesDirs returned two or more roots at init time.
     */
    public static boolean existsdcard () {
        return extern.length >= 2;
    }

	/**
	 * Returns a string path, for APIs such as MediaRecorder.setOutputFile that take a path rather
	 * than a File.
	 */
	public static String givepath(String nom) {
		return activity.getExternalFilesDir ("").getAbsolutePath() + "/" + nom;
	}

	/**
	 * A null name yields null; an empty name yields the external files directory itself, which
	 * videcache relies on.
	 */
	public static File givefile(String nom) {
		if (nom == null) return null;

		return new File(activity.getExternalFilesDir(""), nom);
	}

	/**
	 * Joins the name directly onto the directory path with no separator, so nom must start with
	 * "/": "/thumbs/" gives the thumbs subfolder.
	 */
	public static File givedir(String nom){
        return new File(activity.getExternalFilesDir ("").getAbsolutePath() + nom, "");
    }

    /**
     * Cuts osrc from the end if it is there and then appends ndest: ("a.txt", ".json", ".txt")
     * gives "a.json", while ("a.png", ".json", ".txt") gives "a.png.json".
     */
    public static String changeext(String nomfich, String ndest, String osrc){
        String basename = nomfich;
        if (osrc != null && basename.endsWith(osrc)) {
            basename = basename.substring(0, basename.length() - osrc.length());
        }
        return basename + ndest;
    }

    /**
     * A plain file is deleted; for a directory only its contents are removed, subfolders
     * recursively and then the subfolder itself, so the directory passed in remains, empty.
     */
    public static void deletefiledir(File file){
	    if (!file.isDirectory()) {
            file.delete();
        } else {
            File [] filetab = file.listFiles();
            for (int i = 0; i < filetab.length; i++) {
                if (filetab[i].isFile()) {
                    filetab[i].delete();
                } else {
                    File subdir = new File(file, filetab[i].getName());
                    deletefiledir(subdir);
                    subdir.delete();
                }
            }
        }
    }

    /**
     * Resolves the name through givefile, so it is relative to the external files directory.
     */
    public static boolean existfile(String filename){
        return Misc.givefile(filename).exists();
    }

    /**
     * Goes through deletefiledir, so a folder name empties that folder but leaves it in place.
     */
    public static void deletefile(String filename){
	    File file = Misc.givefile(filename);
	    deletefiledir(file);
    }
	/**
	 * Returns null for a directory, a missing file or a read error; the buffer is sized from
	 * length() and filled by one read call, then decoded with the platform default charset.
	 */
	public static String lirefichierexterne(File fileread){
		if (fileread.isDirectory()) return null;
        if (!fileread.exists()) return null;

		int flength=(int) fileread.length();
		byte[] buffer=new byte[flength];
		String texte;

		try {
			FileInputStream theInputStream = new FileInputStream(fileread);
			theInputStream.read(buffer, 0, flength);
			texte=new String(buffer);
			theInputStream.close();
			return texte;
		} catch (IOException e) {}
		return null;
	}

	/**
	 * Same reading as lirefichierexterne, but the raw bytes are returned without decoding.
	 */
	public static byte[] lirefichierbinaire(File fileread){
		if (fileread.isDirectory()) return null;
		if (!fileread.exists()) return null;

		int flength=(int) fileread.length();
		byte[] buffer=new byte[flength];

		try {
			FileInputStream theInputStream = new FileInputStream(fileread);
			theInputStream.read(buffer, 0, flength);
			theInputStream.close();
			return buffer;
		} catch (IOException e) {}
		return null;
	}

	/**
	 * Appends rather than replaces, and adds a carriage return after the text, so repeated calls
	 * stack entries in the same file.
	 */
	public static boolean ecrirefichierexterne(File filewrite, String contenu){
		if (contenu == null) return false;
		contenu = contenu + "\r";

        try{filewrite.createNewFile();}catch(IOException e1){
            return false;
        }
        FileOutputStream fs;
        try {
            fs = new FileOutputStream(filewrite, true);
            fs.write(contenu.getBytes());
            fs.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

		return true;
	}

	/**
	 * The name is relative to the external files directory and may contain folders: "thumbs/a.jpg"
	 * splits into dir "/thumbs/" and name "a.jpg", and a name without "/" uses dir "/".
	 */
	public static boolean ecrirefichierbinaire(String name, byte[] buffer){
		if (buffer == null) return false;

        String dir = "/";
        int lastslash = name.lastIndexOf("/");
        if (lastslash >= 0){
            dir = "/" + name.substring(0, lastslash + 1);
            name = name.substring(lastslash + 1);
        }

		try {
		    File fdir = Misc.givedir(dir);
            // Creates any missing folders so writers such as createthumb and unzip need not
            // prepare them.
            fdir.mkdirs();
            File file = new File(fdir, name);
			file.createNewFile();
			// Append is false, so an existing file is replaced by exactly the given bytes.
			FileOutputStream fout = new FileOutputStream(file, false);
			fout.write(buffer, 0, buffer.length);
			fout.flush();
			fout.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the bitmap as JPEG at quality 80 to a path relative to the external files directory;
	 * JPEG keeps no transparency.
	 */
	public static boolean ecrirebitmap(String name, Bitmap bitm){
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        bitm.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream);
        return ecrirefichierbinaire(name, bitmapStream.toByteArray());
    }

    /**
     * tiles empties the "tiles" folder; all also deletes top-level files of the external files
     * directory, except names starting with "#" or ending in .prf, .zip or .zipx, and leaves
     * folders alone.
     */
    public static void videcache(boolean all, boolean tiles){
		if (tiles){
			File file = new File(activity.getExternalFilesDir ("") + "/tiles", "");

		    deletefiledir(file);
        }
        if (!all) return;
		// givefile("") is the external files directory itself, so only its direct entries are
		// scanned.
		File [] filetab = givefile("").listFiles();
		for (int i = 0; i < filetab.length; i++){
			if (!filetab[i].isFile()) continue;
			String s = filetab[i].getName();
			if (s.startsWith("#")) continue;
            if (s.endsWith(".prf")) continue;
            if (s.endsWith(".zip")) continue;
            if (s.endsWith(".zipx")) continue;
			filetab[i].delete();
		}
	}

	/**
	 * An existing destination counts as success and is never overwritten. A failed copy leaves no
	 * destination behind.
	 */
	public static boolean copyfromasset(String name, File destfile){
        if (destfile == null) return false;
        if (destfile.exists()) return true;

        int ll = 0;
        InputStream ins = null;
        FileOutputStream fos = null;
        try{
            ins = activity.getAssets().open(name);
            DataInputStream dis = new DataInputStream(ins);
            byte[] buffer = new byte[2048];
            fos = new FileOutputStream(destfile, false);
            // Copies in 2048-byte chunks until read returns 0 or -1.
            ll = dis.read(buffer, 0, 2048);
            while (ll > 0){
                fos.write(buffer, 0, ll);
                ll = dis.read(buffer, 0, 2048);
            }
            dis.close();
            fos.close();
        } catch (IOException io){
            if (ins != null) try {ins.close();} catch (IOException ic) {}
            if (fos != null) try {fos.close();} catch (IOException ic) {}
            destfile.delete();
            return false;
        }
        // Success is judged by the destination existing once the streams are closed.
        if (destfile.exists()){
        	return true;
        } else {
        	return false;
        }
	}

	/**
	 * An asset counts as present when AssetManager can open it; the stream is closed at once.
	 */
	public static boolean existfileinasset(String name){
		AssetManager am = activity.getAssets();
		InputStream in;
		try {
            in = am.open(name);
        } catch (IOException e) {
            return false;
        }
        if (in != null) {
            try {in.close();} catch (IOException e1) {}
        }
        return true;
	}

    /**
     * Creates the destination before opening the source, so a missing source returns false after
     * an empty destination has been created; an existing destination is overwritten.
     */
    public static boolean copyfile(File src, File dest){
        try{dest.createNewFile();}catch(IOException e1){
            return false;
        }

        int ll = 0;
        byte[] buffer = new byte[2048];
        try{
            FileInputStream fis = new FileInputStream(src);
            FileOutputStream fos = new FileOutputStream(dest, false);
            ll = fis.read(buffer, 0, 2048);
            while (ll > 0){
                fos.write(buffer, 0, ll);
                ll = fis.read(buffer, 0, 2048);
            }
            fis.close();
            fos.close();
        } catch (FileNotFoundException io1){
            return false;
        } catch (IOException io){
            return false;
        }
        return true;
    }

    /**
     * Turns the file into a content URI through FileProvider with authority
     * "<package>.fileProvider", which must match the provider declared by the app, and grants the
     * viewer read access. Returns true even when no app can handle the view intent.
     */
    public static boolean viewfile(File file) {
        Uri path = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".fileProvider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW, path);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

        return true;
    }

    /**
     * Copies into the root of the external files directory under the same name, replacing any file
     * already there.
     */
    public static boolean copyfileincurrent(File src){
	    File dest = new File(activity.getExternalFilesDir ("") , src.getName());
        return copyfile(src, dest);
    }

    /**
     * Sizes the buffer from available(), reads once and decodes; a missing file, a read error or
     * undecodable data gives null.
     */
    public static Bitmap loadbitmap(File file){
        if (file == null) return null;
        if (!file.exists()) return null;
        int l = 0;
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            l = fis.available();
            data = new byte[l];
            fis.read(data, 0, l);
            fis.close();
        } catch (IOException e) {
            return null;
        }

        return BitmapFactory.decodeByteArray(data, 0, l);
    }

    /**
     * Decodes with inMutable so the bitmap can be drawn into afterwards; a missing asset or
     * undecodable data gives null.
     */
    public static Bitmap loadassetbitmap(String name){
            if (name == null) return null;
        AssetManager am = activity.getAssets();
        InputStream ins;
        try {
            ins = am.open(name);
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        bitmap = BitmapFactory.decodeStream(ins, null, options);
        try {ins.close();} catch (IOException e) {}
        return bitmap;
    }

    /**
     * Saves a JPEG thumbnail as "thumbs/<name>" and returns the bitmap that was saved.
     */
    public static Bitmap createthumb(Bitmap bitmap, String name){
        if (bitmap == null) return null;

        // Integer division happens before the float conversion: a width of 450 gives 1, and 1200
        // gives 4.
        float fh = bitmap.getWidth() / 300;
        float fv = bitmap.getHeight() / 300;
        // When either side is under 600 pixels the factor is 1 or less, and the original bitmap is
        // saved and returned unscaled.
        if (fh <= 1 || fv <= 1) {
            ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream);
            byte[] buffer = bitmapStream.toByteArray();
            ecrirefichierbinaire("thumbs/" + name, buffer);
            return bitmap;
        }
        // The smaller factor brings the shorter side down to about 300: 1200 by 900 gives factors
        // 4 and 3, so the thumbnail is 400 by 300.
        float fmax = Math.min(fh, fv);

        Bitmap b = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / fmax), (int) (bitmap.getHeight() / fmax), false);
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream);
        byte[] buffer = bitmapStream.toByteArray();
        ecrirefichierbinaire("thumbs/" + name, buffer);

        return b;
    }

    /**
     * Returns a square of givesize(size) pixels on each side; color 0 scales only, and any other
     * color first tints the image.
     */
    public static Bitmap resizebitmap(Bitmap img, int size, int color){
        if (color == 0) return Bitmap.createScaledBitmap(img, givesize(size), givesize(size), false);

        Bitmap temp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(temp);
        canvas.drawBitmap(img, 0, 0, null);
        Paint p = new Paint();
        p.setColor(color);

        // SRC_ATOP paints the color only where the image already has pixels, keeping the shape and
        // its transparency.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, img.getWidth(), img.getHeight(), p);

        return Bitmap.createScaledBitmap(temp, givesize(size), givesize(size), false);
    }

    /**
     * Stretches a drawable resource into a square of givesize(size) pixels and tints it with color
     * as in resizebitmap.
     */
    public static Drawable resize(int drawableid, int size, int color){
        Bitmap imageBitmap = ((BitmapDrawable) ContextCompat.getDrawable(Popup.activity, drawableid)).getBitmap();
        Bitmap temp = Bitmap.createBitmap(givesize(size), givesize(size), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(temp);
        canvas.drawBitmap(imageBitmap, new Rect(0, 0, imageBitmap.getWidth() - 1, imageBitmap.getHeight() - 1), new Rect(0, 0, givesize(size) - 1, givesize(size) - 1), null);
        Paint p = new Paint();
        p.setColor(color);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), p);

        return new BitmapDrawable(Popup.activity.getResources(), temp);
    }

    /**
     * Builds a button: the asset "btn_.png" scaled to a square as background, with the drawable
     * tinted white on top at 80% of the size.
     */
    public static Drawable redresize(int drawableid, int size){
        Bitmap imageBitmap = ((BitmapDrawable) ContextCompat.getDrawable(activity, drawableid)).getBitmap();
        Bitmap imageBitmap2 = Misc.loadassetbitmap("btn_.png");
        Bitmap temp = Bitmap.createBitmap(imageBitmap2.getWidth(), imageBitmap2.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(temp);
        canvas.drawBitmap(imageBitmap2, 0, 0, null);

        // Scaling here also gives a new bitmap that canvasb draws into, so the background stays
        // square whatever the asset's own size.
        Bitmap b = Bitmap.createScaledBitmap(temp, givesize(size), givesize(size), false);
        Canvas canvasb = new Canvas(b);
        temp = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        canvas = new Canvas(temp);
        canvas.drawBitmap(imageBitmap, 0, 0, null);
        Paint p = new Paint();
        p.setColor(Color.WHITE);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), p);

        // With givesize(size) = 80 the icon is 64 pixels, and an offset of 8 on each side fills 8
        // + 64 + 8 = 80.
        Bitmap icon = Bitmap.createScaledBitmap(temp, givesize(size) * 8 / 10, givesize(size) * 8 / 10, false);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // the white icon is drawn centered on the scaled button background
        canvasb.drawBitmap(icon, givesize(size) / 10, givesize(size) / 10, paint);

        return new BitmapDrawable(Popup.activity.getResources(), b);
    }

    /**
     * Returns 0 for text that does not start with "#" or that Color.parseColor rejects;
     * "#00000000" also gives 0, and resizebitmap treats 0 as no tint.
     */
    public static int parsecolor(String couleur){
        if (!couleur.startsWith("#")) return 0;
        int color;
        try {color = Color.parseColor(couleur);} catch (IllegalArgumentException e) { return 0;}
        return color;
    }

    /**
     * Decodes a Base64 image into the view after clearing it to a white background; returns false
     * only when the view has no size and categ is 0 or less, or when the bytes do not decode to a
     * bitmap.
     */
    public static boolean ivphotobase64(String base64, ImageView iv, int categ, int backcolor){
        int l = iv.getWidth();
        int h = iv.getHeight();
        // An unmeasured view is skipped unless categ is positive.
        if ((l == 0 || h == 0) && categ <= 0) {
            return false;
        }

        iv.setImageBitmap(null);
        iv.setBackgroundColor(Color.WHITE);

        byte[] imageAsBytes = null;
        Bitmap bitmap;

        if (base64 != null) {
            imageAsBytes = Base64.decode(base64, Base64.DEFAULT);
        }
        // A null base64 leaves the cleared white view and still returns true.
        if (base64 != null && imageAsBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            if (bitmap == null) {
                return false;
            }
            iv.setImageBitmap(bitmap);
        }
        return true;
    }


	/**
	 * Creates the archive in a folder under the external files directory; folder goes through
	 * givedir, so it must start with "/".
	 */
	public static boolean zip(List<FileToZip> sources, String folder, String zipname) {
        ZipOutputStream out = null;
		try {
		    // "/backup" becomes "/backup/", so givedir yields the folder rather than a file path.
		    if (!folder.endsWith("/")) folder += "/";
            File inter = Misc.givedir(folder);
            inter.mkdirs();

            File f = new File(inter, zipname);
            f.createNewFile();

			FileOutputStream dest = new FileOutputStream(f);
			out = new ZipOutputStream(new BufferedOutputStream(dest));

            // The empty prefix places top-level sources at the archive root.
            zipfile(out, sources, "");

            return true;
		} catch (IOException io) {
		} finally {
            if (out != null) try {out.close();} catch (IOException ic) {}
        }
		return false;
	}

	/**
	 * Adds each source to the open stream, recursing into folders with the folder name added to
	 * the entry prefix.
	 */
	private static void zipfile(ZipOutputStream out, List<FileToZip> sources, String dir) throws IOException {
        byte[] data = new byte[ZIPBUFFER_SIZE];
        BufferedInputStream in;
        ZipEntry entry;

        for (int i = 0; i < sources.size(); i++){
            // Null entries and files that no longer exist are skipped rather than failing the
            // archive.
            if (sources.get(i) == null) continue;
            if (!sources.get(i).file.exists()) continue;
            if (!sources.get(i).file.isDirectory()) {
                FileInputStream fi = new FileInputStream(sources.get(i).file.getPath());
                in = new BufferedInputStream(fi, ZIPBUFFER_SIZE);
                String filename;
                // newname renames an entry inside the archive; children of folders are added with
                // a null newname, so they keep their own names.
                if (sources.get(i).newname == null){
                    filename = dir + sources.get(i).file.getName();
                } else {
                    filename = dir + sources.get(i).newname;
                }
                entry = new ZipEntry(filename);
                out.putNextEntry(entry);
                int count;
                while ((count = in.read(data, 0, ZIPBUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                in.close();
            } else {
                // Children are added in the order listFiles returns them, which is not sorted.
                File [] fl = sources.get(i).file.listFiles();
                // An empty folder adds no entry, so it does not appear in the archive.
                if (fl.length == 0) continue;
                List<FileToZip> fs = new ArrayList<FileToZip>();
                for (int j = 0; j < fl.length; j++){
                    fs.add(new FileToZip(fl[j], null));
                }
                zipfile(out, fs, dir + sources.get(i).file.getName() + "/");
            }
        }
    }

	/**
	 * Extracts entries into the external files directory, taking the bytes from the file or, when
	 * the file does not exist, from an asset with the same name.
	 */
	public static boolean unzip(File zipFile, boolean changepictures) {
        int size;

        ZipInputStream zis = null;
        InputStream is;
	    String left = "";
		byte[] buffer = new byte[1024];
        // The asset fallback leaves left empty, so entry names are used without stripping.
        if (!zipFile.exists()){
            is = null;
            String zn = zipFile.getName();
            try {
                is = activity.getAssets().open(zn);
            } catch (IOException io) {
                return false;
            }
        } else {
            is = null;
            try {
                is = new FileInputStream(zipFile);
            } catch (FileNotFoundException fe) {
                return false;
            }
            String zn = zipFile.getName();
            // For "maps.zip" the prefix is "maps/", so an entry "maps/a.png" is written as
            // "a.png"; other names keep the whole file name as the prefix.
            if (zn.endsWith(".zip")){
                left = zn.substring(0, zn.length() - 4) + "/";
            } else {
                left = zn;
            }
        }

		try {
            zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // The whole entry is read into memory before its name is checked.
                ByteArrayOutputStream bm = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    bm.write(buffer, 0, size);
                }
                String name = ze.getName();
                // Skips "__MACOSX" entries, empty names, and entries with no data, which includes
                // folder entries.
                if (name.startsWith("__MACOSX")) continue;
                if (name.isEmpty()) continue;
                byte[] tab = bm.toByteArray();
                if (tab.length <= 0) continue;
                if (!left.isEmpty()){
                    if (name.startsWith(left)){
                        name = name.substring(left.length());
                    }
                }
                // With changepictures false, logo.png and background.jpg at the root after
                // stripping, in any case, are kept as they are on disk.
                if (!changepictures){
                    if (name.equalsIgnoreCase("logo.png")) continue;
                    if (name.equalsIgnoreCase("background.jpg")) continue;
                }
                // Only names whose canonical path stays inside the external files directory are
                // written.
                if (!isinexternaldir(name)) continue;
                // The write result is not checked, so a failed write neither stops extraction nor
                // changes the returned value.
                ecrirefichierbinaire(name, tab);
            }
            return true;
        } catch (IOException io) {
            return false;
        } finally {
            // A failure while closing makes the method return false from here, replacing an
            // earlier true.
            if (zis != null) {
                try {zis.close();} catch (IOException ie) {
                    return false;
                }
            }
        }
    }

    /**
     * Compares canonical paths, so "a/../b" is accepted and "../x" is rejected; an IOException
     * while resolving counts as outside.
     */
    private static boolean isinexternaldir(String name) {
        File base = activity.getExternalFilesDir("");
        try {
            String basepath = base.getCanonicalPath();
            String path = new File(base, name).getCanonicalPath();
            // Adding the separator keeps a sibling such as "files2" from passing as a child of
            // "files".
            return path.equals(basepath) || path.startsWith(basepath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True as soon as an entry name starts with "tiles/"; a missing file or a read error gives
     * false.
     */
    public static boolean tileinzip(File zipFile) {
        if (!zipFile.exists()) return false;
        ZipInputStream zis = null;
        byte[] buffer = new byte[1024];

        FileInputStream fins = null;
        try {fins = new FileInputStream(zipFile);} catch (FileNotFoundException e){}
        zis = new ZipInputStream(new BufferedInputStream(fins));
        ZipEntry ze;
        try {
            // Every entry is drained before its name is tested.
            while ((ze = zis.getNextEntry()) != null) {
                int size;
                ByteArrayOutputStream bm = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    bm.write(buffer, 0, size);
                }
                String name = ze.getName();
                if (name.startsWith("tiles/")) return true;
            }
        } catch (IOException io) {
        } finally {
            if (zis != null) {
                try {zis.close();} catch (IOException ie) {
                }
            }
        }
        return false;
    }

    /**
     * Returns the full name, folders included, of the first entry ending with suffixe, or null if
     * none does or the file is missing.
     */
    public static String findinzip(File zipFile, String suffixe) {
        if (!zipFile.exists()) return null;
        ZipInputStream zis = null;
        byte[] buffer = new byte[1024];

        FileInputStream fins = null;
        try {fins = new FileInputStream(zipFile);} catch (FileNotFoundException e){}
        zis = new ZipInputStream(new BufferedInputStream(fins));
        ZipEntry ze;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                int size;
                ByteArrayOutputStream bm = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    bm.write(buffer, 0, size);
                }
                String name = ze.getName();
                if (name.endsWith(suffixe)) return name;
            }
        } catch (IOException io) {
        } finally {
            if (zis != null) {
                try {zis.close();} catch (IOException ie) {
                }
            }
        }
        return null;
    }

    /**
     * Writes the first entry whose name exactly equals nom to dest, a path relative to the
     * external files directory; an entry with no data writes nothing.
     */
    public static void loadfromzip(File zipFile, String nom, String dest){
        ZipInputStream zis = null;
        byte[] buffer = new byte[1024];

        FileInputStream fins = null;
        try {fins = new FileInputStream(zipFile);} catch (FileNotFoundException e){}
        zis = new ZipInputStream(new BufferedInputStream(fins));
        ZipEntry ze;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                int size;
                ByteArrayOutputStream bm = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    bm.write(buffer, 0, size);
                }
                String name = ze.getName();
                if (name.compareTo(nom) == 0){
                    byte[] data = bm.toByteArray();
                    if (data.length <= 0) return;
                    ecrirefichierbinaire(dest, data);
                    return;
                }
            }
        } catch (IOException io) {
        } finally {
            if (zis != null) {
                try {zis.close();} catch (IOException ie) {
                    return;
                }
            }
        }
        return;
    }

    /**
     * Lists base names only, so entries from different folders can repeat; folder entries end in
     * "/", reduce to an empty name and are skipped.
     */
    public static List<String> listinzip(File zipFile){
        List<String> files = new ArrayList<String>();

        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        InputStream is = null;

        try {is = new FileInputStream(zipFile);} catch (FileNotFoundException e) {}
        zis = new ZipInputStream(new BufferedInputStream(is));

        ZipEntry ze;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                int size;
                ByteArrayOutputStream bm = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    bm.write(buffer, 0, size);
                }
                String name = ze.getName();

                if (name.startsWith("__MACOSX")) continue;
                if (name.lastIndexOf("/") >= 0) name = name.substring(name.lastIndexOf("/") + 1);
                if (name.isEmpty()) continue;
                files.add(name);
            }
        } catch (IOException io) {
        } finally {

            if (zis != null) {
                try {zis.close();} catch (IOException ie) {
                }
            }
        }

        return files;
    }

    /**
     * Parses one JSON value and returns it only if it is an object; null text, a parse error or a
     * top-level array or primitive all give null.
     */
    public static JSONObject openjson(String sjson){
        if (sjson == null) return null;

        Object o = null;
        try {
            JSONTokener tokener = new JSONTokener(sjson);
            o = tokener.nextValue();
        } catch (JSONException e) {
            return null;
        }
        if (o == null) return null;
        if (!(o instanceof JSONObject)) return null;
        return (JSONObject) o;
    }

    /**
     * Same parsing as openjson, but only a top-level array is returned.
     */
    public static JSONArray openjsontab(String sjson){
        if (sjson == null) return null;

        Object o = null;
        try {
            JSONTokener tokener = new JSONTokener(sjson);
            o = tokener.nextValue();
        } catch (JSONException e) {
            return null;
        }
        if (o == null) return null;
        if (!(o instanceof JSONArray)) return null;
        return (JSONArray) o;
    }

    /**
     * A missing file, a directory, a read error or text that is not a JSON object all give null.
     */
    public static JSONObject lirejson(String nomfich){
        File f = Misc.givefile(nomfich);
        String s = Misc.lirefichierexterne(f);
        if (s == null) return null;

        return openjson(s);
    }

    /**
     * Like lirejson, but expects a JSON array.
     */
    public static JSONArray lirejsontab(String nomfich){
        File f = Misc.givefile(nomfich);
        String s = Misc.lirefichierexterne(f);
        if (s == null) return null;

        return openjsontab(s);
    }

    /**
     * Accepts an optional leading minus followed by digits only; length is not limited, so a true
     * result does not mean Integer.parseInt will succeed.
     */
    public static boolean isinteger(String text){
        if (text == null) return false;
        if (text.isEmpty()) return false;
        int i = 0;
        if (text.charAt(i) == '-') {
            if (text.length() == 1) return false;
            i++;
        }
        for (; i < text.length(); i++){
            if (text.charAt(i) < '0') return false;
            if (text.charAt(i) > '9') return false;
        }
        return true;
    }

    /**
     * Uses Double.parseDouble, so forms such as "1e5", "NaN" and surrounding whitespace count as
     * numeric; str must not be null.
     */
    public static boolean isnumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * stamp is in milliseconds; an unknown type returns "".
     */
    public static String timestampdate(long stamp, int type){
        String tem = "";

        switch (type) {
            case 0:
                tem = tem + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(stamp));
                break;
            case 1:
                tem = tem + (new SimpleDateFormat("dd/MM/yyyy")).format(new Date(stamp));
                break;
            case 2:
                // Formats local time, with "Z" as a literal character rather than a time zone.
                tem = tem + (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")).format(new Date(stamp));
                break;
            case 3:
                tem = tem + (new SimpleDateFormat("HH:mm:ss")).format(new Date(stamp));
                break;
        }
        return tem;
    }

    /**
     * Returns seconds, while timestampdate takes milliseconds; any type other than 1 or 2 uses the
     * ISO-like pattern.
     */
    public static long datetimestamp(String date, int type){
        Date d;
        SimpleDateFormat sdf;
        switch (type){
            default:
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
            case 1:
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                // "0000-00-00" is treated as no date and gives 0 without parsing.
                if (date.contentEquals("0000-00-00")) return 0;
                break;
        }
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            // debug with inter false restarts the debug log, so each parse failure replaces the
            // whole log with this line.
            Misc.debug("date : " + e.getMessage(), false);
            d = null;
        }
        if (d == null) return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Any type other than 1, 2 or 3 uses the ISO-like pattern with a literal Z.
     */
    public static String datetostr(Date d, int type){
        if (d == null) return null;
        SimpleDateFormat sdf;
        switch (type){
            default:
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
            case 1:
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 3:
                // This pattern has no slashes or colons, so the result can be used in a file name.
                sdf = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
                break;
        }
        return sdf.format(d);
    }

    /**
     * Returns null for null text, for "0000-00-00" with type 2, or when parsing fails.
     */
    public static Date strtodate(String date, int type){
        if (date == null) return null;
        Date d;
        SimpleDateFormat sdf;
        switch (type){
            default:
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
            case 1:
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                if (date.contentEquals("0000-00-00")) return null;
                break;
        }
        d = null;
        try {
             d = sdf.parse(date);
        } catch (ParseException e) {
            Misc.debug("date : " + e.getMessage(), false);
        }
        return d;
    }

    /**
     * Returns 0 both for "0" and for text that is not an int, so the two cannot be told apart.
     */
    public static int strtoint(String s){
        int n = 0;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e){
            n = 0;
        }
        return n;
    }

    /**
     * Shows the date picker fragment through the activity's fragment manager with tag
     * "datePicker", after handing it the view.
     */
    public static void datepicker(TextView v){
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setET(v);
        newFragment.show(activity.getFragmentManager(), "datePicker");
    }

    /**
     * True when either the Wi-Fi or the mobile network reports connected; other network types are
     * not checked.
     */
    public static boolean testconnexion(){
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()){
            return true;
        }
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()){
            return true;
        }
        return false;
    }

    /**
     * Plain holder set and read by callers; nothing in this class reads it.
     */
    private static String wifiaddress;
    public static void setwifiaddress(String s){
        wifiaddress = s;
    }
    public static String getwifiaddress(){
        return wifiaddress;
    }

    /**
     * Plays a file from the external files directory, or an asset when dansasset is true; failures
     * return quietly without playing.
     */
    static public void lanceson(String nomfich, boolean dansasset){
        if (nomfich == null) return;
        if (!dansasset){
            // A file request always stops whatever is playing before starting.
            stopson();
            File file = Misc.givefile(nomfich);
            if (!file.isFile()) return;
            Uri myUri = Uri.fromFile(file);
            try {
                mplayer = new MediaPlayer();
                mplayer.setDataSource(activity.getBaseContext(), myUri);
                mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mplayer.prepare();
            } catch (Exception e) {
                return;
            }
        } else {
            // An asset request is ignored while something is playing.
            if (sonplaying()) return;
            stopson();
            try {
                AssetFileDescriptor afd = activity.getBaseContext().getAssets().openFd(nomfich);
                mplayer = new MediaPlayer();
                mplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns; the player keeps its
                // own reference.
                afd.close();
                // prepare is synchronous, so start below runs only on a ready player.
                mplayer.prepare();
            } catch (Exception e) {
                return;
            }
        }
        mplayer.start();
    }

    /**
     * Releases the player and clears the field, so sonplaying returns false afterwards.
     */
    static public void stopson(){
        if (mplayer == null) return;
        mplayer.stop();
        mplayer.release();
        mplayer = null;
    }

    static public boolean sonplaying() {
        if (mplayer == null) return false;
        return mplayer.isPlaying();
    }

    /**
     * Speaks the text after stopping any speech in progress; a null text still stops it.
     */
    static public void lanceTTS(final String texte){
        stopTTS();
        if (texte == null) return;
        if (tts == null) {
            // The engine is not ready when its constructor returns, so the first text is spoken
            // from onInit; the French locale is only set here, at first creation.
            tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS){
                        tts.setLanguage(Locale.FRANCE);
                        // QUEUE_ADD adds to an empty queue because stopTTS has just run.
                        tts.speak(texte,  TextToSpeech.QUEUE_ADD, null, "RSPRO");
                    }
                }
            });
        } else {
            tts.speak(texte,  TextToSpeech.QUEUE_ADD, null, "RSPRO");
        }
    }

    static public void stopTTS(){
        if (tts != null) tts.stop();
    }

    static public boolean TTSplaying() {
        if (tts == null) return false;
        return tts.isSpeaking();
    }

    /**
     * s is either plain text, returned as is, or a JSON array of objects with "l" for language and
     * "v" for text. With wanted null, the entry for Misc.language is tried, then the first entry;
     * an empty wanted gives the first entry; any other wanted gives its match or "".
     */
    static public String getlanguage(String s, String wanted){
        if (!s.startsWith("[")) return s;
        JSONArray array = openjsontab(s);
        // For [{"l":"fr","v":"Bonjour"},{"l":"en","v":"Hello"}] and wanted null, language "en"
        // gives "Hello" and language "de" gives "Bonjour".
        if (array == null) return s;
        try {
            int p = 0;
            if (wanted == null) {
                for (p = 0; p < array.length(); p++) {
                    if (array.getJSONObject(p).getString("l").equalsIgnoreCase(Misc.language)) {
                        return array.getJSONObject(p).getString("v");
                    }
                }
            }
            for (p = 0; p < array.length(); p++){
                if (wanted == null || wanted.isEmpty()) return array.getJSONObject(p).getString("v");
                if (array.getJSONObject(p).getString("l").equalsIgnoreCase(wanted)){
                    return array.getJSONObject(p).getString("v");
                }
            }
        } catch (JSONException io){
            // An entry missing "l" or "v" makes the whole call return s unchanged.
            return s;
        }
        return "";
    }

    /**
     * tabl must not be empty. A single entry is forced; otherwise the current language is kept if
     * listed, then the device language, then "en", then the first entry.
     */
    static public void setlanguage(String[] tabl){
        if (tabl.length == 1){
            language = tabl[0];
            return;
        }
        int p = 0;
        for (p = 0; p < tabl.length; p++){
            if (language.equalsIgnoreCase(tabl[p])) return;
        }

        // For {"fr","en"} with current and device language both "de", neither matches and the "en"
        // step picks "en".
        language = Locale.getDefault().getLanguage();
        if (language.length() > 2) language = language.substring(0, 2);

        for (p = 0; p < tabl.length; p++){
            if (language.equalsIgnoreCase(tabl[p])) return;
        }

        for (p = 0; p < tabl.length; p++){
            if (tabl[p].equalsIgnoreCase("en")){
                language = "en";
                return;
            }
        }

        language = tabl[0];
    }

    /**
     * Downloads the app's store page into "#tempver.txt" and, when the version found there is
     * newer, asks whether to update.
     */
    public static void  testnewversiononplaystore(final String name){
        String url="https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        HTTPManager.newcommand(false, url, "#tempver.txt", "GET", null, false, 0, new ParamRunnable(null){
            @Override
            public void run() {
                if (param != null) ((HTTPCommand) param).set_free();
                String m = "";
                File file = Misc.givefile("#tempver.txt");
                if (file.exists()) {
                       String s = Misc.lirefichierexterne(file);
                       // Reads the text after "Current Version", skipping the 15 characters of
                       // that marker.
                       int p = s.indexOf("Current Version");
                       if (p >= 0) {
                           p = p + 15;
                           if (p < s.length()){
                               // Skips any run of tags that follow, so p lands on the first
                               // character of text.
                               while (s.charAt(p) == '<'){
                                   while (s.charAt(p) != '>') {
                                       p++;
                                       if (p >= s.length()) break;
                                   }
                                   if (p >= s.length()) break;
                                   p++;
                                   if (p >= s.length()) break;
                               }
                           }
                           if (p < s.length()) {
                               int q = p;
                               // Text up to the next "<" is taken as the store version.
                               while (s.charAt(q) != '<') {
                                   q++;
                                   if (q >= s.length()) break;
                               }
                               if (q < s.length()){
                                   String v = s.substring(p, q);
                                   m = "";
                                   PackageManager manager = activity.getPackageManager();
                                   PackageInfo info = null;
                                   try {
                                       info = manager.getPackageInfo(activity.getPackageName(), 0);
                                   } catch (PackageManager.NameNotFoundException e) {
                                   }
                                   if (info != null) {
                                       if (!info.versionName.isEmpty()) {
                                           // Versions are compared as strings, character by
                                           // character, not as numbers.
                                           if (info.versionName.compareTo(v) < 0) {
                                               m = "Une nouvelle version de " + name
                                                       + " est disponible. Mettre à jour maintenant ?";
                                               // Confirming opens the store page and then ends the
                                               // process, as closeapp does.
                                               Alert.alerte("Attention!", m, 2, new ParamRunnable(null) {
                                                   @Override
                                                   public void run() {
                                                       Misc.launchplaystore(null);
                                                       Misc.activity.finish ();
                                                       System.exit(0);
                                                   }
                                               }, null);
                                           }
                                       }
                                   }
                               }
                           }
                       }
                       // The downloaded page is deleted only when it existed.
                       Misc.givefile("#tempver.txt").delete();
                   }
            }
        });
    }

    /**
     * Opens a store page for packagename, or for this app when it is null, through the app with
     * package com.android.vending when it is installed.
     */
    static public void launchplaystore(String packagename){
        String pack = activity.getPackageName();
        if (packagename != null) pack = packagename;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack));
        List<ResolveInfo> otherApps = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // These flags open the store in its own task and bring an existing instance to the
                // front.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                activity.startActivity(intent);
                return;
            }
        }
        // Without that app, the https page goes to whichever app handles it.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
        activity.startActivity(intent);
    }

    /**
     * MediaRecorder needs this order: source, format, output file, encoder, prepare, then start;
     * the file is a 3GP AMR narrowband recording under the external files directory.
     */
    public static void recordfile(String name){
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(Misc.givepath(name));
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // On a failed prepare the recorder is released and cleared, so endrecord then does
            // nothing.
            Log.e("CCLX", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
    }

    /**
     * Stops and releases the recorder so the file is finalized; does nothing when no recording is
     * active.
     */
    public static void endrecord(){
        if (mRecorder == null) return;
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Created once by startpedo and reused by later start, read and stop calls.
     */
    public static Pedometer pedometer;
    public static void startpedo(){
        if (pedometer == null) pedometer = new Pedometer(activity);
        pedometer.start();
    }

    /**
     * Returns 0 before startpedo has ever run; type 0 calls read, and any other value calls
     * readinit.
     */
    public static long readpedo(int type){
        if (pedometer == null) return 0;
        if (type == 0) return pedometer.read();
        return pedometer.readinit();
    }

    public static void stoppedo(){
        if (pedometer == null) return;
        pedometer.stop();
    }

    /**
     * Copies each JSON key into the declared field of the same name on o; when o is a Class, its
     * own declared fields are used, which suits static fields.
     */
    public static void mapjsontoobject(JSONObject j, Object o){
        if (j == null) return;
        Iterator<String> iter = j.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Field f = null;
            try
            {
                // getDeclaredField only sees fields declared on that exact class, not those
                // inherited from superclasses.
                if (o instanceof Class)
                    f = ((Class) o).getDeclaredField(key);
                else
                    f = o.getClass().getDeclaredField(key);
                if (f != null) {
                    try {
                        Object v = null;
                        v = j.get(key);
                        // JSON numbers held as Double are narrowed for float and int fields, so
                        // 3.7 becomes 3 in an int field; other values are assigned as they are.
                        if (v instanceof Double && f.getType().getName().equals("float")){
                            f.set(o, ((Double) v).floatValue());
                        } else if (v instanceof Double && f.getType().getName().equals("int")){
                            f.set(o, ((Double) v).intValue());
                        } else {
                            f.set(o, v);
                        }
                    } catch (JSONException je){};
                }
            } catch (IllegalAccessException ai) {
                // Inaccessible fields and keys with no matching field are logged and skipped, and
                // the loop continues with the next key.
                Log.w ("MISC", "getproperty invalid " + key);
            } catch (NoSuchFieldException ni){
                Log.w ("MISC", "getproperty notfound " + key);
            }
        }
    }
}
