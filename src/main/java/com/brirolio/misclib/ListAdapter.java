package com.brirolio.misclib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row per Liste: icon, title and detail text on the colour coul. The row is built in code.
 */
public class ListAdapter extends BaseAdapter {
    Activity activity;
    Liste[] liste;

    public ListAdapter(Activity activity, Liste[] liste) {
        this.activity = activity;
        this.liste = liste;
    }

    @Override
    public int getCount() {
        return liste.length;
    }

    @Override
    public Object getItem(int position) {
        return liste[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // reuse views
        if (rowView == null) {
            int pad = Misc.givesize(8);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, 0, 0, 0);

            holder = new ViewHolder();
            holder.v = row;
            holder.img = new ImageView(activity);
            holder.text = new TextView(activity);
            holder.text.setTypeface(Typeface.DEFAULT_BOLD);
            holder.text.setTextColor(Color.BLACK);
            holder.text2 = new TextView(activity);
            holder.text2.setTextColor(Color.DKGRAY);
            row.addView(holder.img, new LinearLayout.LayoutParams(Misc.givesize(48), Misc.givesize(48)));
            col.addView(holder.text);
            col.addView(holder.text2);
            row.addView(col);
            rowView = row;
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.pos = position;
        Liste li = liste[position];
        // multilingual texts show in the chosen language, as on the point's page
        holder.text.setText(Misc.getlanguage(li.text, null));
        holder.text2.setText(li.text2 == null ? null : Misc.getlanguage(li.text2, null));
        holder.text2.setVisibility(li.text2 == null || li.text2.isEmpty() ? View.GONE : View.VISIBLE);
        holder.img.setImageBitmap(li.bmpimg);
        holder.img.setVisibility(li.bmpimg == null ? View.GONE : View.VISIBLE);
        rowView.setBackgroundColor(li.coul);
        return rowView;
    }
}
