package com.brirolio.misclib;

import android.graphics.Bitmap;

/**
 * One row of ListAdapter. coul is the row background (-1 = white).
 */
public class Liste {
    public String text;
    public String text2;
    public Object obj;
    public int coul;
    public Bitmap bmpimg;
}
