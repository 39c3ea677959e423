/*
 * Takes the result of a content pick, finds a display name for it and streams its bytes into one
 * fixed temporary file under the app's files. traite must succeed before rename is called; rename
 * moves that temporary file into a folder under the chosen base. The two share the filename field,
 * and a new pick overwrites the temporary copy.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the file picked with ACTION_GET_CONTENT into the external files dir (worker thread).
 * The copy waits under a temporary name until rename moves it to its folder, so it never
 * overwrites a file there before the user has been asked.
 */
public class Result {
    private static final String TEMP = "#result.tmp";
    private Activity activity;
    public String filename;

    public Result(Activity activity) {
        this.activity = activity;
    }

    /**
     * False when the pick was cancelled or the file could not be read.
     */
    public boolean traite(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result stops here and leaves filename as it was.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return false;
        Uri uri = data.getData();
        // Fallback name for when the provider gives no display name.
        filename = uri.getLastPathSegment();
        Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) filename = c.getString(0);
            c.close();
        }
        // Keeps only the last path part, so a name such as a/b/photo.jpg becomes photo.jpg.
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(Misc.givefile(TEMP));
            byte[] b = new byte[8192];
            // Copies in 8 KB blocks until read returns a count below one.
            for (int n = in.read(b); n > 0; n = in.read(b)) out.write(b, 0, n);
            out.close();
            in.close();
        } catch (IOException e) {
            // Any read or write failure gives false. The temporary file may keep a partial copy
            // until the next pick overwrites it.
            return false;
        }
        return true;
    }

    /**
     * Moves the copy to dirbase/filename, or dirbase/images/filename for an image.
     */
    public void rename(String dirbase, boolean isimage) {
        // Example: dirbase club and filename a.jpg give club/images/a.jpg when isimage is true,
        // and club/a.jpg otherwise.
        Misc.givefile(TEMP).renameTo(Misc.givefile(dirbase + (isimage ? "/images/" : "/") + filename));
    }
}
