/*
 * Plain holder for a row view, its three text views, its image and its position.
 */
package com.brirolio.misclib;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    View v;
    TextView text, text2, etiq;
    ImageView img;
    int pos;
}
