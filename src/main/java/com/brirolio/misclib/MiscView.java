/*
 * Builds views on Misc.activity, then sizes and positions them with absolute margins from a
 * MiscRect, measured against the screen size in Misc.width and Misc.height. placeview holds the
 * placement rules that every init method shares. A single static progress bar can be shown
 * centered in a frame and removed again.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

public class MiscView {

    static private ProgressBar pbar;

    /**
     * A null rect leaves the view's layout params untouched. A width l or height h of -1 fills the
     * rest of the screen from x or y. An x or y of 0 or more is an absolute offset, -1 centers the
     * view, and any other negative value aligns it to the right or bottom edge. For example, with
     * a 1080-pixel width, x = -1 and l = 200 give W 200 and Posx (1080 - 200) / 2 = 440, while x =
     * -2 gives 880.
     */
    static public void placeview(View v, MiscRect r) {
        if (r == null) return;

        int W, H;
        if (r.l == -1) W = Misc.width - r.x; else W = r.l ;
        if (r.h == -1) H = Misc.height - r.y; else H = r.h ;
        int Posy;
        if (r.y >= 0) Posy = r.y;
        else {
            if (r.y == -1) Posy = (Misc.height - H) / 2;
            else Posy = Misc.height - H;
        }
        int Posx ;
        if (r.x >= 0) Posx = r.x;
        else {
            if (r.x == -1) Posx = (Misc.width - W) / 2;
            else Posx = Misc.width - W;
        }
        // The margins act as top-left offsets inside a FrameLayout parent; the right and bottom
        // margins stay 0.
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ll.width = W;
        ll.height = H;
        ll.setMargins(Posx, Posy, 0, 0);
        v.setLayoutParams(ll);
    }

    static public FrameLayout initv(MiscRect r) {
        FrameLayout frame = new FrameLayout(Misc.activity);
        placeview(frame, r);
        return frame;
    }

    static public ListView initlv(MiscRect r) {
        ListView lv = new ListView(Misc.activity);
        placeview(lv, r);
        lv.setBackgroundColor(Color.WHITE);
        return lv;
    }

    static public VideoView initvv(MiscRect r) {
        VideoView vv = new VideoView(Misc.activity);
        placeview(vv, r);
        return vv;
    }

    static public ScrollView initsv(MiscRect r) {
        ScrollView sv = new ScrollView(Misc.activity);
        placeview(sv, r);
        return sv;
    }

    static public Switch initsw(MiscRect r) {
        Switch sw = new Switch(Misc.activity);
        placeview(sw, r);
        return sw;
    }

    /**
     * The image is loaded from the file given by Misc.givefile. If loading yields null, the view
     * stays empty but is still placed.
     */
    static public ImageView initiv(String filename, MiscRect r) {
        ImageView imageView = new ImageView(Misc.activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bt = Misc.loadbitmap(Misc.givefile(filename));
        if (bt != null) {
            imageView.setImageBitmap(bt);
        }

        placeview(imageView, r);
        return imageView;

    }

    static public ImageView initassetiv(String filename, MiscRect r) {
        ImageView imageView = new ImageView(Misc.activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bt =  Misc.loadassetbitmap(filename);
        if (bt != null) {
            imageView.setImageBitmap(bt);
        }

        placeview(imageView, r);
        return imageView;

    }

    static public GifImageView initgif(String filename, MiscRect r) {
        // The asset is first copied to a file of the same name, since the GIF view is given a
        // file. Playback starts immediately.
        Misc.copyfromasset(filename, Misc.givefile(filename));
        GifImageView gifview = new GifImageView(Misc.activity);
        placeview(gifview, r);
        gifview.setFile(Misc.givefile(filename));
        gifview.play();
        return gifview;
    }

    /**
     * Names starting with icomoon load fonts/<name>.ttf, and all others load fonts/<name>.otf, so
     * the asset must exist with that extension. The size is in raw pixels.
     */
    static public void setfont(TextView text, String fontfile, float size) {
        if (fontfile.startsWith("icomoon")) {
            text.setTypeface(Typeface.createFromAsset(Misc.activity.getAssets(), "fonts/" + fontfile + ".ttf"));
        } else {
            text.setTypeface(Typeface.createFromAsset(Misc.activity.getAssets(), "fonts/" + fontfile + ".otf"));
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Measures with the given width as a maximum and an unbounded height, so the result is the
     * wrapped text height at that width.
     */
    static public int giveheight(TextView view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    static public TextView inittv(MiscRect r) {
        TextView tv = new TextView(Misc.activity);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        placeview(tv, r);
        return tv;
    }

    static public EditText initet(MiscRect r) {
        EditText et = new EditText(Misc.activity);
        et.setPadding(0, 0, 0, 0);
        et.setSingleLine();
        et.setText("");
        et.setBackgroundColor(Color.TRANSPARENT);
        placeview(et, r);
        return et;
    }

    /**
     * Enables JavaScript, DOM storage and pop-up windows, and allows file and content access,
     * while file URLs cannot reach other origins. Caching is off, and the vertical scroll bar and
     * overscroll are disabled.
     */
    static public WebView initwv(MiscRect r) {
        WebView wv = new WebView(Misc.activity);
        WebSettings webSettings = wv.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setVerticalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setScrollContainer(false);

        placeview(wv, r);
        return wv;
    }

    /**
     * Only one bar exists at a time, so a second call is ignored until hideprogressbar clears it.
     * The -1 coordinates center it at 100 units through Misc.givesize.
     */
    static public void showprogressbar(FrameLayout frame) {
        if (pbar != null) return;
        pbar = new ProgressBar(Misc.activity, null, android.R.attr.progressBarStyleLarge);
        placeview(pbar, new MiscRect(-1, -1, Misc.givesize(100), Misc.givesize(100)));
        frame.addView(pbar);
    }

    /**
     * pbar is cleared in every case, so the frame passed must be the one given to showprogressbar
     * for the bar to actually be removed.
     */
    static public void hideprogressbar(FrameLayout frame) {
        if (pbar != null) {
            frame.removeView(pbar);
        }
        pbar = null;
    }

}
