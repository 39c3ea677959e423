package com.brirolio.misclib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows a GIF file, animated through AnimatedImageDrawable (first frame only before Android 9).
 */
public class GifImageView extends ImageView {
    private File file;

    public GifImageView(Context context) {
        super(context);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void play() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            return;
        }
        try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
            setImageDrawable(d);
            if (d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).start();
        } catch (IOException e) {
            setImageDrawable(null);
        }
    }
}
