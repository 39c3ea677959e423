/*
 * Builds a modal Dialog whose content is a vertical LinearLayout: a hidden bold title, then one
 * content view v chosen by type. For the list types, a ListView shows rows built by lignes from
 * the Fichier array liste. A tap records the position in itemchoisi, dismisses the dialog and then
 * runs onItem. For those types, liste must be set before init. titre, content and size are called
 * after init, and execute shows the dialog. The activity is a static shared by every Popup and is
 * set by the one-argument constructor.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Modal popup on the activity. Types 2 and 7 list the Fichier rows of liste (7 with image
 * thumbnails), type 3 shows a title and HTML, type 4 the inflated layoutRes. cancelable lets
 * back or a tap outside close it.
 */
public class Popup {
    /**
     * Static: set through Popup(Activity) and used by every instance, including those made with
     * the no-argument constructor.
     */
    public static Activity activity;

    public Fichier[] liste;
    public int itemchoisi;
    public View v;

    private Dialog dialog;
    private TextView tvtitre;
    private int type;

    public Popup() {
    }

    public Popup(Activity activity) {
        Popup.activity = activity;
    }

    /**
     * type picks the content: 4 inflates layoutRes, 2 and 7 build a list, and any other value
     * gives an empty FrameLayout for content. A bgDrawable of 0 keeps the default window
     * background.
     */
    public void init(int type, final Runnable onItem, boolean cancelable, int layoutRes, int bgDrawable, int extra) {
        this.type = type;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        if (bgDrawable != 0) dialog.getWindow().setBackgroundDrawableResource(bgDrawable);

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = Misc.givesize(12);
        ll.setPadding(pad, pad, pad, pad);
        tvtitre = new TextView(activity);
        tvtitre.setTypeface(Typeface.DEFAULT_BOLD);
        tvtitre.setTextSize(20);
        // Hidden until titre sets a text, so a popup without a title gives no space to it.
        tvtitre.setVisibility(View.GONE);
        ll.addView(tvtitre);

        if (type == 4) {
            // attachToRoot is false because the inflated view is added once below, after the
            // title.
            v = LayoutInflater.from(activity).inflate(layoutRes, ll, false);
        } else if (type == 2 || type == 7) {
            ListView lv = new ListView(activity);
            // lignes reads liste, so for list types liste must be non-null at this point.
            lv.setAdapter(new ListAdapter(activity, lignes()));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                    // itemchoisi is set before the dialog closes and before onItem runs, so the
                    // callback can read the chosen index from this popup.
                    itemchoisi = position;
                    close();
                    if (onItem != null) onItem.run();
                }
            });
            v = lv;
        } else {
            // Only this branch is sure to give a FrameLayout, and content casts v to FrameLayout;
            // with a list type that cast fails.
            v = new FrameLayout(activity);
        }
        ll.addView(v);
        dialog.setContentView(ll);
    }

    public void titre(String titre) {
        tvtitre.setText(titre);
        tvtitre.setVisibility(View.VISIBLE);
    }

    public void content(String html, boolean scroll) {
        TextView tv = new TextView(activity);
        tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        // With scroll true the text sits in a ScrollView, so long HTML stays reachable in a dialog
        // of fixed size.
        if (scroll) {
            ScrollView sv = new ScrollView(activity);
            sv.addView(tv);
            ((FrameLayout) v).addView(sv);
        } else {
            ((FrameLayout) v).addView(tv);
        }
    }

    public void execute() {
        dialog.show();
    }

    public void size(int w, int h) {
        // Takes pixel sizes or the LayoutParams constants. It needs init to have created the
        // dialog.
        dialog.getWindow().setLayout(w, h);
    }

    public void close() {
        dialog.dismiss();
    }

    /**
     * Replaces the rows by building a new adapter from the new array. Only the list types can use
     * this, since v must be a ListView.
     */
    public void clean(Fichier[] liste) {
        this.liste = liste;
        ((ListView) v).setAdapter(new ListAdapter(activity, lignes()));
    }

    /**
     * Makes one Liste per Fichier, in the same order, so a clicked position indexes liste
     * directly. obj keeps a reference to the source Fichier.
     */
    private Liste[] lignes() {
        Liste[] l = new Liste[liste.length];
        for (int i = 0; i < liste.length; i++) {
            l[i] = new Liste();
            l[i].text = liste[i].text;
            l[i].text2 = liste[i].text2;
            l[i].coul = liste[i].coul;
            l[i].obj = liste[i];
            // An asset image named by nameimg takes priority. Only type 7 falls back to a
            // thumbnail of the file itself.
            if (liste[i].nameimg != null) l[i].bmpimg = Misc.loadassetbitmap(liste[i].nameimg);
            else if (type == 7 && liste[i].file != null) l[i].bmpimg = vignette(liste[i].file);
        }
        return l;
    }

    /**
     * Image decoded at about 48dp; null for files that are not images (mp3, mp4).
     */
    private static Bitmap vignette(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and decodes no
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // The sample size is the whole-number ratio of the longer side to the target, at least 1.
        // Example: if givesize(48) is 144, a 4000x3000 photo gives 4000/144 = 27, which the
        // decoder rounds down to 16, giving 250x188. For a file that is not an image the bounds
        // are -1, so the ratio becomes 1 and the second decode returns null.
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / Misc.givesize(48));
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }
}
