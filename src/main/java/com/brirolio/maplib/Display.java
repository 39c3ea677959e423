/*
 * Builds and runs one step of a game screen: a background color or image, a picture or animated
 * frame, a text label or input field, a video, a web page, a nested window, a map move or a sound.
 * A Display is built from its JSON record, and run() dispatches on its type to one of the private
 * display methods. Those methods share text0, gamerect, gametext and coul, and fill in gamerect
 * with a default box when the record gave none. Timers and bridges keep working after run()
 * returns: a one-second refresh for texts with live variables, a static handler that steps picture
 * animations, a poll for a local quiz server, and a JavaScript bridge that lets a web page read
 * and set game variables and run sequences. run() always ends with game.goon(null), so the game
 * moves on whatever the type did.
 */
package com.brirolio.maplib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirolio.misclib.GifImageView;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.PDF;
import com.brirolio.misclib.ScreenAppear;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen action; the meaning of text0, coul and gamerect depends on type, which holds one of
 * the DISP_ codes below.
 */
public class Display {
    /**
     * One of the DISP_ constants; run() ignores any other value and only calls game.goon.
     */
    public int type;
    /**
     * Box in game units; each display method converts it with GameRect.adapt through placeview.
     * When null, the method fills in a default box, so after the first run it is no longer null.
     */
    public GameRect gamerect;
    public GameText gametext;

    static final int DISP_COLOR = 0;
    static final int DISP_PICT = 1;
    static final int DISP_TEXT = 2;
    static final int DISP_VIDEO = 3;
    static final int DISP_WIND = 4;
    static final int DISP_CLOSE = 5;
    static final int DISP_MAP = 6;
    static final int DISP_SOUND = 7;
    static final int DISP_WEB = 8;

    /**
     * Text size in pixels is gametext.fontsize times GameRect.ratio times this factor, in both the
     * text and the input field.
     */
    static final float FONTRATIO = 2;

    /**
     * Payload whose form depends on type: a color string, a file name, a text with variables, a
     * URL, or a map command.
     */
    public String text0;
    /**
     * Bit flags for pictures: bit 0 picks crop over fit, and the bits from 8 up give the
     * transparency subtracted from 255.
     */
    public int coul;
    /**
     * The last view made for this display; the one-second text refresh writes into it, so for a
     * scrolled text it holds the inner TextView, not the ScrollView.
     */
    public View memoview;

    /**
     * HTML with a redirect script, loaded against the local server's address once waitserver finds
     * that server.
     */
    private String stringurl;
    private WebView wv;
    private Uri webpage; // the page that the game opens in wv: its site alone keeps the bridge
    private WebView serverwv;
    /**
     * Runs the one-second text refresh; evaltext0 replaces it whenever the text holds live
     * variables.
     */
    private Handler customhandler;
    /**
     * Runs the waitserver poll for the local quiz server.
     */
    private Handler serverhandler;
    private Game game;

    public AnimHolder memoanim;

    /**
     * Static and shared by every Display: it steps all picture animations, and each one is keyed
     * by its numeric tag in msg.what.
     */
    private static Handler animhandler;

    /**
     * Sets the defaults that the JSON constructor keeps for any key it does not read: a color
     * screen, an opaque black color string, and no box or text style.
     */
    private void init(Game thegame) {
        game = thegame;

        type = DISP_COLOR;
        text0 = "#FF000000";
        coul = 0;
        gamerect = null;
        gametext = null;
    }

    public Display(Game thegame) {
        init(thegame);
    }

    /**
     * Reads the keys in order Type, Rect, Text, Coul, Text0; a JSONException stops the reading, so
     * the keys read before it keep their values. A record without Coul therefore keeps its Type,
     * Rect and Text but leaves coul at 0 and never reads Text0.
     */
    public Display(Game thegame, JSONObject allg) {
        init(thegame);

        if (allg == null) return;

        try {
            type = allg.getInt("Type");
            if (allg.has("Rect")) gamerect = new GameRect(allg.getJSONObject("Rect"));
            if (allg.has("Text")) gametext = new GameText(allg.getJSONObject("Text"));
            coul = allg.getInt("Coul");
            if (allg.has("Text0")) text0 = allg.getString("Text0");
        } catch (JSONException e) {
        }
    }

    /**
     * Converts the game-unit box to screen pixels with GameRect.adapt and hands it to
     * MiscView.placeview; gamerect must be set before the call.
     */
    private void placeview(View v) {
        MiscView.placeview(v, new MiscRect(GameRect.adapt(gamerect.left), GameRect.adapt(gamerect.top), GameRect.adapt(gamerect.largeur()), GameRect.adapt(gamerect.hauteur())));
    }

    /**
     * Builds a one-line input field whose hint is text0, with no suggestions and a Done key; the
     * window pans instead of resizing, so the keyboard does not squeeze the layout.
     */
    public EditText displayet() {
        EditText tv;
        tv = MiscView.initet(null);

        tv.setHint(text0);
        tv.setText("");
        tv.setSingleLine();

        tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        tv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        GPX.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // With no text style given, the field gets light grey text on a transparent background at
        // size 15, and that style is stored back into gametext.
        if (gametext == null) {
            gametext = new GameText();
            gametext.backcolor = 0;
            gametext.color = 0xFFF0F0F0;
            gametext.fontsize = Misc.givesize(15);
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, gametext.fontsize * GameRect.ratio * FONTRATIO);
        tv.setTextColor(gametext.color);
        tv.setHintTextColor(gametext.color);

        // A custom font is loaded only if its file exists; a bold or italic style is then applied
        // on top.
        if (gametext.getfontname().isEmpty() == false) {
            File f;
            f = Misc.givefile(gametext.getfontname());
            if (f.exists()) {
                tv.setTypeface(Typeface.createFromFile(f));
            }
        }
        if (gametext.isfontbold() && gametext.isfontitalic()){
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (gametext.isfontbold()) {
            tv.setTypeface(null, Typeface.BOLD);
        }  else if (gametext.isfontitalic()) {
            tv.setTypeface(null, Typeface.ITALIC);
        }
        if (gametext.isfontunder()) tv.setPaintFlags(tv.getPaintFlags()|TextPaint.UNDERLINE_TEXT_FLAG);
        // A button-style field centers its text and keeps the default background; only a plain
        // field takes backcolor.
        if (gametext.isfontbutton()) {
            tv.setGravity(Gravity.CENTER);
        } else {
             tv.setBackgroundColor(gametext.backcolor);
        }
        if (gametext.isfontcenter()) tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


        // Default box: from 50 in from the left to 100 short of the run layer's right edge, in a
        // band running from 100 up to 50 up from its bottom; sizes go through norme before they
        // are stored in the box.
        if (gamerect == null) {

            gamerect = new GameRect();

            gamerect.left = GameRect.norme(Misc.givesize(50));
            gamerect.right = Game.givecurrentflrun().grect.largeur() - GameRect.norme(Misc.givesize(100))-1;
            gamerect.top = Game.givecurrentflrun().grect.hauteur() - GameRect.norme(Misc.givesize(100));
            gamerect.bottom = Game.givecurrentflrun().grect.hauteur() - GameRect.norme(Misc.givesize(50))-1;
        }

        int padding;

        // Padding scales with the game ratio and divides out the screen density: with ratio 1 and
        // density 2 it is 10 pixels on each side.
        padding = (int)(GameRect.ratio*10*2.0/Misc.getdensity());
        tv.setPadding(padding, padding, padding, padding);

        placeview(tv);

        return tv;
    }

    /**
     * Steps one frame of an animation and returns the delay in ms before the next step, or 0 to
     * stop. The image is looked up by its AnimHolder tag in the current run layer, so a view that
     * is gone or a game that stopped ends the loop.
     */
    private int executeanim(AnimHolder animholder) {
        if (game.isrunning() == false) return (0);

        ImageView iv = null;
        GameFL gfl = Game.givecurrentflrun();
        int i;

        for (i=0;i<gfl.fl.getChildCount();++i) {
            if (!(gfl.fl.getChildAt(i).getTag() instanceof AnimHolder)) continue;
            if (((AnimHolder) gfl.fl.getChildAt(i).getTag()).tag.compareTo(animholder.tag) == 0) {
                iv = (ImageView)gfl.fl.getChildAt(i);
                break;
            }
        }

        if (iv == null) return(0);

        // The animation string is a comma list of letter-led items: C frame codes, E end image, L
        // loop count, R folder prefix, T delay, and X or Y moves in game units applied at every
        // step.
        String[] args = animholder.anim.split(Pattern.quote(","));
        String list = null;
        String rep = null;
        String end = null;
        int delay = 100;
        int loop = 0;
        Bitmap bm;

        for (i=0;i<args.length;++i) {
            switch (args[i].charAt(0)) {
                case 'C':
                    list = args[i].substring(1);
                    break;
                case 'E':
                    end = args[i].substring(1);
                    break;
                case 'L':
                    loop = Integer.parseInt(args[i].substring(1));
                    break;
                case 'R':
                    rep = args[i].substring(1);
                    break;
                case 'T':
                    delay = Integer.parseInt(args[i].substring(1));
                    break;
                case 'X':
                    iv.setX(iv.getX()+(GameRect.adapt(Integer.parseInt(args[i].substring(1)))));
                    break;
                case 'Y':
                    iv.setY(iv.getY()+(GameRect.adapt(Integer.parseInt(args[i].substring(1)))));
                    break;
            }

        }

        // Frame codes are two characters each. With R "img/" and C "0102", step 3 gives index 3 %
        // 2 = 1, the code "02" and the file "img/02.png".
        if (rep != null && list != null) {
            int indlist = animholder.count % (list.length()/2);
            String subname = list.substring(indlist*2, (indlist+1)*2);

            String file = rep+subname+".png";
            bm = Misc.loadbitmap(Misc.givefile(file));
            if (bm != null) iv.setImageBitmap(bm);
        }

        animholder.count++;

        // L counts whole cycles when C is given: L3 with four frame codes stops once count reaches
        // 3 * 4 / 2 = 6. Without C, L counts steps. On stopping, the E image, if any, is shown
        // last.
        if (loop != 0 && ((list == null && animholder.count >= loop) || (list != null && animholder.count >= loop * list.length()/2))) {
            if (end != null) {
                String file = end+".png";
                bm = Misc.loadbitmap(Misc.givefile(file));
                if (bm != null) iv.setImageBitmap(bm);
            }

            return(0);
        }

        return(delay);
    }

    /**
     * Fills variables into text0 through replacevarbyvalue, whose list holds the text first and a
     * live flag second. When the flag is set, a fresh handler reposts redisplay one second later,
     * so a live text refreshes every second.
     */
    private String evaltext0(boolean clear) {
        List<Object> lo;

        lo = game.replacevarbyvalue(text0, true);

        // clear drops the old handler reference before a new one may be made, so a new display of
        // the text does not keep the old timer reference.
        if (clear == true) customhandler = null;

        if ((Boolean)lo.get(1) == true) {
            customhandler = new Handler();
            customhandler.postDelayed(redisplay, 1000);
        }

        return((String)lo.get(0));
    }

    private ScrollView displaysv() {
        ScrollView sv;
        sv = new ScrollView(GPX.activity);
        placeview(sv);
        return(sv);
    }

    private HorizontalScrollView displayhsv() {
        HorizontalScrollView sv;
        sv = new HorizontalScrollView(GPX.activity);
        placeview(sv);
        return(sv);
    }

    /**
     * Reads a zone prefix "#{n}#" from text0: n is 1-based, and with "#{3}#" the box is copied
     * from zone index 2 and "2" is returned. n may be a variable name starting with "#". A value
     * of 0 or one that cannot be parsed gives the first zone. It returns null when there is no
     * prefix, no such zone, or no box to copy into.
     */
    private String tagview() {
        String sz = null;

        if (text0.startsWith("#{")) {
            int f = text0.indexOf("}#");
            if (f>0) {
                String st = text0.substring(2, f);
                if (st.startsWith("#")) {
                    st = game.changevar(st);
                }
                int i=0;
                try {
                    // A value that cannot be parsed keeps i at 0.
                    i = Integer.parseInt(st);
                } catch (NumberFormatException ex) {

                }
                if (i>0) --i;
                List<Display> lz;
                lz = game.givezones();
                if (lz != null) {
                    if (i >= 0 && lz.size() > i && gamerect != null) {
                        gamerect.left = lz.get(i).gamerect.left;
                        gamerect.right = lz.get(i).gamerect.right;
                        gamerect.top = lz.get(i).gamerect.top;
                        gamerect.bottom = lz.get(i).gamerect.bottom;

                        sz = Integer.toString(i);
                    }
                }
            }
        }

        return(sz);
    }

    /**
     * Builds a text view for text0. A zone tag replaces any earlier view with the same "tv" tag in
     * the run layer, so showing the same zone again overwrites it. bottommarge sets the default
     * box's distance from the bottom, and scrollable allows a ScrollView when the text overflows.
     */
    public View displaytv(int bottommarge, boolean scrollable) {
        String tag = tagview();

        if (tag != null) {
            tag = "tv"+tag;

            GameFL gfl = Game.givecurrentflrun();
            int num;
            for (num=0;num < gfl.fl.getChildCount();++num) {
                if (gfl.fl.getChildAt(num).getTag() == null) continue;
                if ((gfl.fl.getChildAt(num).getTag() instanceof String) == false) continue;
                if (((String) (gfl.fl.getChildAt(num).getTag())).equals(tag)) {
                    gfl.fl.removeView(gfl.fl.getChildAt(num));
                    break;
                }
            }
        }

        TextView tv;
        tv = MiscView.inittv(null);

        tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        String s1;
        // Passing true resets the refresh handler before this text may start a new one.
        s1 = evaltext0(true);

        tv.setText(s1);

        if (gametext == null) {
            gametext = new GameText();
            gametext.backcolor = 0;
            gametext.color = 0xFFF0F0F0;
            gametext.fontsize = Misc.givesize(15);
        }

        if (tag != null) {
            tv.setTag(tag);
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, gametext.fontsize * GameRect.ratio * FONTRATIO);
        tv.setTextColor(gametext.color);

        if (gametext.getfontname().isEmpty() == false) {
            File f;
            f = Misc.givefile(gametext.getfontname());
            if (f.exists()) {
                tv.setTypeface(Typeface.createFromFile(f));
            } else {
                // A font that is not on storage but whose name starts with Montserrat comes from
                // the app's fonts assets. substring(11) drops the ten letters and their separator,
                // so the rest of the name follows "fonts/Montserrat-".
                if (gametext.getfontname().startsWith("Montserrat")) {
                    String s;
                    //Montserrat-LightItalic.ttf
                    s = "fonts/Montserrat-"+gametext.getfontname().substring(11);
                    tv.setTypeface(Typeface.createFromAsset(Misc.activity.getAssets(), s));
                }
            }
        }

        // Bold and italic are applied after any custom font.
        if (gametext.isfontbold() && gametext.isfontitalic()){
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (gametext.isfontbold()) {
            tv.setTypeface(null, Typeface.BOLD);
        }  else if (gametext.isfontitalic()) {
            tv.setTypeface(null, Typeface.ITALIC);
        }
        if (gametext.isfontunder()) tv.setPaintFlags(tv.getPaintFlags()|TextPaint.UNDERLINE_TEXT_FLAG);
        if (gametext.isfontbutton()) {
            tv.setBackgroundColor(gametext.backcolor);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setGravity(Gravity.CENTER);
        } else {
            tv.setBackgroundColor(gametext.backcolor);
        }
        if (gametext.isfontcenter()) tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        FrameLayout.LayoutParams rl;

        // Default box: the text is measured at the run layer's width less 100 pixels, and the box
        // is set that tall, sitting bottommarge up from the bottom with margins of 50 and 100 on
        // the left and right.
        if (gamerect == null) {
            gamerect = new GameRect();

            tv.measure(View.MeasureSpec.makeMeasureSpec(GameRect.adapt(Game.givecurrentflrun().grect.largeur())-Misc.givesize(100), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            gamerect.left = GameRect.norme(Misc.givesize(50));
            gamerect.right = Game.givecurrentflrun().grect.largeur() - GameRect.norme(Misc.givesize(100))-1;
            gamerect.top = Game.givecurrentflrun().grect.hauteur() - GameRect.norme(tv.getMeasuredHeight() + Misc.givesize(bottommarge));
            gamerect.bottom = Game.givecurrentflrun().grect.hauteur() - GameRect.norme(Misc.givesize(bottommarge))-1;
        } else {
            if (scrollable == true) {
                tv.measure(View.MeasureSpec.makeMeasureSpec(GameRect.adapt(gamerect.largeur()), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // A wrapper is added only when the measured text is more than 8 pixels taller than
                // its box; a text that fits is placed directly.
                if (tv.getMeasuredHeight() > GameRect.adapt(gamerect.hauteur())+Misc.givesize(8)) {
                    Log.d("SCROLL", "" + tv.getMeasuredHeight());
                    Log.d("SCROLL2", "" + GameRect.adapt(gamerect.hauteur()));
                    ScrollView sv;
                    sv = displaysv();

                    rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    tv.setLayoutParams(rl);
                    tv.setMovementMethod(new ScrollingMovementMethod());
                    sv.addView(tv);
                    memoview = tv;
                    return(sv);
                }
            }
        }

        placeview(tv);

        memoview = tv;

        return(tv);
    }

    /**
     * Plays an animated GIF file inside the display box; the box must already be set, because
     * placeview reads it.
     */
    private GifImageView displaygif(String fname) {
        GifImageView iv;
        iv = new GifImageView(GPX.activity);
        placeview(iv);
        memoview = iv;

        iv.setFile(Misc.givefile(fname));
        iv.play();

        return(iv);
    }

    /**
     * Builds or drives a picture from text0 after variable replacement. "{|SCROLL|}file" gives a
     * horizontal scrolling image. "{|tag|params|}file" acts on the image tagged tag and may then
     * add file as a new image with that tag. A plain name shows one image. It returns null when
     * the prefix is not closed or when only the parameters act.
     */
    private View displayiv() {
        String tag = tagview();

        if (tag != null) {
            tag = "iv"+tag;

            GameFL gfl = Game.givecurrentflrun();
            int num;
            for (num=0;num < gfl.fl.getChildCount();++num) {
                if (gfl.fl.getChildAt(num).getTag() == null) continue;
                if ((gfl.fl.getChildAt(num).getTag() instanceof String) == false) continue;
                if (((String) (gfl.fl.getChildAt(num).getTag())).equals(tag)) {
                    gfl.fl.removeView(gfl.fl.getChildAt(num));
                    break;
                }
            }
        }

        String s1;
        List<Object> lo;

        Bitmap bm;

        lo = game.replacevarbyvalue(text0, false);
        s1 = (String)lo.get(0);

        String tag2 = null;
        String angle = null;

        if (s1.startsWith("{|")) {
            if (s1.startsWith("{|SCROLL|}")) {
                s1 = s1.substring(10);

                HorizontalScrollView hsv;
                hsv = displayhsv();

                ImageView iv;
                iv = new ImageView(GPX.activity);

                // coul bit 0 picks the scale type, and bits 8 and up lower the alpha: coul 0x8001
                // gives a crop and an alpha of 255 - 128 = 127.
                if ((coul &0x1) == 0) {
                    iv.setScaleType(ScaleType.FIT_CENTER);
                } else {
                    iv.setScaleType(ScaleType.CENTER_CROP);
                }

                bm = Misc.loadbitmap(Misc.givefile(s1));
                if (bm != null) iv.setImageBitmap(bm);

                iv.setImageAlpha(255-(coul >> 8));

                FrameLayout.LayoutParams lparam;
                lparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                iv.setLayoutParams(lparam);

                hsv.addView(iv);

                memoview = iv;

                return(hsv);
            }
            int ind = s1.indexOf("|}");
            if (ind < 0) return(null);

            String prmimg = s1.substring(2, ind);

            String[] parm;
            parm = prmimg.split(Pattern.quote("|"));

            s1 = s1.substring(ind + 2);

            if (parm.length > 0) {
                tag2 = parm[0];
                ImageView iv = null;
                GameFL gfl = Game.givecurrentflrun();
                int i;

                // Looks for an image already on screen whose AnimHolder tag equals the first
                // parameter, so later parameters can act on it.
                for (i = 0; i < gfl.fl.getChildCount(); ++i) {
                    if (!(gfl.fl.getChildAt(i).getTag() instanceof AnimHolder)) continue;
                    if (((AnimHolder) gfl.fl.getChildAt(i).getTag()).tag.compareTo(parm[0]) == 0) {
                        iv = (ImageView) gfl.fl.getChildAt(i);
                        break;
                    }
                }

                for (i = 1; i < parm.length; ++i) {
                    // R sets a rotation. Used with an empty file name on an image already shown,
                    // it turns that image by the angle over 150 ms and ends without making a view;
                    // otherwise the angle is kept for the new image.
                    if (parm[i].startsWith("R")) {
                        angle = parm[i].substring(1);
                        if (iv != null && s1.isEmpty()) {
                            iv.animate().rotationBy(Float.valueOf(angle)).setDuration(150);
                            return(null);
                        }
                        continue;
                    }

                    if (parm[i].startsWith("Tx")) {
                        // Tx moves the found image 40 pixels right; Ty is accepted and has no
                        // effect.
                        if (iv != null) iv.setX(iv.getX()+40);

                        continue;
                    }
                    if (parm[i].startsWith("Ty")) {
                        continue;
                    }

                    if (parm[i].startsWith("C")) {
                        if (iv != null) {
                            bm = Misc.loadbitmap(Misc.givefile("rouge-02.png"));
                            if (bm != null) iv.setImageBitmap(bm);
                        }
                        continue;
                    }

                    // A starts an animation described as in executeanim. The tag must parse as an
                    // integer because it becomes the message code, and removing earlier messages
                    // with that code makes a new animation replace the running one for that tag.
                    if (parm[i].startsWith("A")) {
                        memoanim = new AnimHolder();

                        memoanim.anim = parm[i].substring(1);
                        memoanim.tag = parm[0];

                        if (iv != null && game.isrunning()) {
                            iv.setTag(memoanim);
                        }

                        // Each step reschedules itself with the delay that executeanim returns,
                        // and stops when it returns 0.
                        if (animhandler == null) animhandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                int del;
                                del = executeanim((AnimHolder) msg.obj);
                                if (del > 0) {
                                    Message msg2 = new Message();
                                    msg2.obj = msg.obj;
                                    msg2.what = msg.what;
                                    animhandler.sendMessageDelayed(msg2, del);
                                }
                            }
                        };

                        Message msg = new Message();
                        msg.obj = memoanim;
                        msg.what = Integer.parseInt(parm[0]);
                        animhandler.removeMessages(msg.what);
                        animhandler.sendMessage(msg);
                        continue;
                    }
                }
            }
            if (s1.isEmpty()) return (null);
        }

        ImageView iv;
        iv = MiscView.initiv(null, null);
        // The new image carries an AnimHolder when a tag was given and the game runs, so later tag
        // commands and animations can find it; otherwise it carries the "iv" zone tag used for
        // replacement.
        if (tag2 != null && game.isrunning()) {
            memoanim = new AnimHolder();
            memoanim.tag = tag2;
            iv.setTag(memoanim);
            if (angle != null && (angle.isEmpty() == false)) iv.setRotation(Integer.valueOf(angle));
        } else {
            if (tag != null) iv.setTag(tag);
        }
        if ((coul &0x1) == 0) {
            iv.setScaleType(ScaleType.FIT_CENTER);
        } else {
            iv.setScaleType(ScaleType.CENTER_CROP);
        }

        bm = Misc.loadbitmap(Misc.givefile(s1));
        if (bm != null) iv.setImageBitmap(bm);

        // Default box: the bitmap's own size from the top-left corner, passed to scale with the
        // current run layer. With no bitmap it covers the whole run layer.
        if (gamerect == null) {
            gamerect = new GameRect();

            gamerect.left = 0;
            gamerect.top = 0;
            if (bm != null) {
                gamerect.right = bm.getWidth() -1;
                gamerect.bottom = bm.getHeight() -1;
                gamerect.scale(1, 1, Game.givecurrentflrun());
            } else {
                gamerect.right = Game.givecurrentflrun().grect.largeur() -1;
                gamerect.bottom = Game.givecurrentflrun().grect.hauteur() -1;
            }
        }

        iv.setImageAlpha(255-(coul >> 8));

        placeview(iv);
        memoview = iv;

        return(iv);
    }

    /**
     * Plays a video without controls, with a progress bar shown until the player is prepared.
     * Completion calls gotonext on Game.aftervideo, which is cleared here, so only a value set
     * after this call advances the game.
     */
    private VideoView displayvv() {
        VideoView vv;
        vv = new VideoView(GPX.activity);

        vv.setMediaController(null);

        Game.aftervideo = null;
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (Game.aftervideo != null) Game.aftervideo.gotonext();
            }
        });
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                MiscView.hideprogressbar((FrameLayout)(Game.runview.getParent()));

                int width = mediaPlayer.getVideoWidth();
                int height  = mediaPlayer.getVideoHeight();

                // The video's own size becomes the box only when the record gave none.
                if (gamerect == null) {
                    gamerect = new GameRect();

                    gamerect.left = 0;
                    gamerect.top = 0;
                    gamerect.right = width -1;
                    gamerect.bottom = height -1;
                    gamerect.scale(1, 1, Game.givecurrentflrun());
                }
            }
        });

        List<Object> lo;
        String s1;

        lo = game.replacevarbyvalue(text0, false);
        s1 = (String)lo.get(0);
        Uri uri;
        // Source order: an http URL, then a file in app storage, then an asset copied into storage
        // first, and last a fixed remote location with the name appended.
        if (s1.startsWith("http")) uri = Uri.parse(s1); else if (Misc.existfile(s1)==true) uri = Uri.parse(Misc.givefile(s1).toString()); else {
            if (Misc.existfileinasset(s1) == true) {
                Misc.copyfromasset(s1, Misc.givefile(s1));
                uri = Uri.parse(Misc.givefile(s1).toString());
            } else {
                uri = Uri.parse("https://media.example/video/" + s1);
            }
        }

        vv.setVideoURI(uri);
        placeview(vv);

        vv.start();

        MiscView.showprogressbar((FrameLayout)(Game.runview.getParent()));

        return(vv);
    }

    /**
     * Rewrites memoview with the evaluated text every second while the game runs; once the game
     * stops it posts nothing more and the loop ends.
     */
    private Runnable redisplay = new Runnable() {
        @Override
        public void run() {

            customhandler.removeCallbacks(redisplay);

            if (game.isrunning() == true) {
                if (memoview != null) ((TextView) memoview).setText(evaltext0(false));
                customhandler.postDelayed(redisplay, 1000);
            }
        }
    };

    /**
     * Polls once a second for the local quiz server. When found, it sets webpage to that server
     * before loading stringurl with the server's address as base, so the redirect to '/' reaches
     * the server and the bridge check in MyWebViewClient compares against it.
     */
    private Runnable waitserver = new Runnable() {
        @Override
        public void run() {

            GPX.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    serverhandler.removeCallbacks(waitserver);
                    if (Game.localserverquizz == null) {
                        Log.e("test", "not connected");
                        // The scan blocks, so it runs off the UI thread; the next check comes a second after it.
                        new Thread() {
                            @Override
                            public void run() {
                                Game.getConnectedDevices(Misc.getwifiaddress());
                                serverhandler.postDelayed(waitserver, 1000);
                            }
                        }.start();
                    } else {
                        Log.e("test", "connected");

                        webpage = Uri.parse("http://"+Game.localserverquizz+":3000");
                        wv.loadDataWithBaseURL("http://"+Game.localserverquizz+":3000", stringurl, "text/html", "utf-8", null);
                    }
                }
            });
        }
    };

    /**
     * Opens text0 as web content. A local .pdf is drawn into an image, an http URL ending in "#"
     * opens outside the app with no view returned, "LOCAL" waits for the local quiz server, and
     * anything else loads in a WebView, with local names turned into file URLs.
     */
    private View displaywv() {
        List<Object> lo;
        String s1;

        lo = game.replacevarbyvalue(text0, false);
        s1 = (String)lo.get(0);

        if (s1.startsWith("http") == false && s1.endsWith(".pdf")) {
            ImageView iv;
            iv = MiscView.initiv(null, null);
            placeview(iv);
            memoview = iv;

            PDF.init(iv, s1, true);

            return(iv);
        }

        if (s1.startsWith("http") == true && s1.endsWith("#")) {
            s1 = s1.substring(0, s1.length()-1);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(s1));
            if (intent.resolveActivity(Misc.activity.getPackageManager()) != null) {
                Misc.activity.startActivity(intent);
            }
            return(null);
        }

        wv = new WebView(GPX.activity);
        // Default box: the middle three fifths of the run layer, so a width of 1000 gives left 200
        // and right 799.
        if (gamerect == null) {
            gamerect = new GameRect();

            gamerect.left = Game.givecurrentflrun().grect.largeur()/5;
            gamerect.top = Game.givecurrentflrun().grect.hauteur()/5;
            gamerect.right = Game.givecurrentflrun().grect.largeur()*4/5-1;
            gamerect.bottom = Game.givecurrentflrun().grect.hauteur()*4/5-1;
        }

        //Be aware that adding a JavaScript interface can cause a security risk.
        wv.addJavascriptInterface(new WebAppInterface(Misc.activity.getBaseContext()), "Android");
        // The client set here removes the bridge when the main frame leaves webpage's site.
        wv.setWebViewClient(new MyWebViewClient());
        wv.setClickable(true);

        WebSettings ws;

        ws = wv.getSettings();
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(false);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true); // localstorage
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccess(true);
        ws.setBlockNetworkLoads(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSaveFormData(true);
        ws.setSupportZoom(true);
        ws.setUserAgentString("randosmartandroid");

        wv.setVerticalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setScrollContainer(false);

        int i;

        if (s1.startsWith("LOCAL")) {
            // The page goes to the root of the server that it is loaded from, once that server is found.
            stringurl = "<script language='JavaScript' type='text/JavaScript'>window.location.replace('/');</script>";
            // A WRITE item after "LOCAL#" puts the value of the game.qcm variable into a param
            // cookie before the redirect.
            if (s1.startsWith("LOCAL#")) {
                String[] par;
                par = s1.substring(6).split("#");

                for (i = 0; i < par.length; ++i) {
                    if (par[i].startsWith("WRITE")) {
                        stringurl = "<script language='JavaScript' type='text/JavaScript'>document.cookie='param="+game.givevarvalue("game.qcm")+"';window.location.replace('/');</script>";
                    }
                }
            }
            serverwv = wv;
            serverhandler = new Handler();
            serverhandler.postDelayed(waitserver, 1000);

            // Starts the device scan at once when no server is known yet; the poll posted above
            // checks the result a second later.
            if (Game.localserverquizz == null) {
                new Thread() {
                    @Override
                    public void run() {
                        Game.getConnectedDevices(Misc.getwifiaddress());
                    }
                }.start();
            }
        } else {
            if (s1.startsWith("http") == false) {
                // A query string is dropped before the name is turned into a file path.
                if (s1.contains("?")) {
                    i = s1.indexOf("?");
                    s1 = s1.substring(0, i);
                }
                File f;
                f = Misc.givefile(s1);
                try {
                    s1 = f.toURI().toURL().toString();
                } catch (MalformedURLException ex) {
                }
            }
            webpage = Uri.parse(s1);
            wv.loadUrl(s1);
        }

        placeview(wv);

        return(wv);
    }

    /**
     * Makes a nested window layer, filled with the color in text0, in the display box or in the
     * middle three fifths of the run layer.
     */
    private FrameLayout displayfl() {
        FrameLayout fl;
        fl = new FrameLayout(GPX.activity);
        fl.setBackgroundColor(Misc.parsecolor(text0));

        if (gamerect == null) {
            gamerect = new GameRect();

            gamerect.left = Game.givecurrentflrun().grect.largeur()/5;
            gamerect.top = Game.givecurrentflrun().grect.hauteur()/5;
            gamerect.right = Game.givecurrentflrun().grect.largeur()*4/5-1;
            gamerect.bottom = Game.givecurrentflrun().grect.hauteur()*4/5-1;
        }

        placeview(fl);

        return(fl);
    }

    /**
     * Performs this display according to type, then always calls game.goon(null), even when a map
     * value fails to parse and the switch is left early.
     */
    public void run(final Game game) {

        switch (type) {
            case Display.DISP_COLOR:
            if (Game.backview != null) {
                Common.mainview.removeView(Game.backview);
                Game.backview = null;
            }

            // An image name becomes a full-screen background at index 1 of the main view, and the
            // run layer is cleared and made transparent so the image shows through.
            if (text0.endsWith(".png") || text0.endsWith(".jpg") || text0.endsWith(".jpeg")) {
                Game.backview = MiscView.initiv(text0, new MiscRect(0, 0, Misc.width, Misc.height));
                Common.mainview.addView(Game.backview, 1);

                game.initflrun();
                Game.fl_run.setcolor(0);
            } else {
                // A fade from the old screen is set up only when the new color is not transparent
                // and the run layer still has views.
                if ((Game.fl_run.getcolor() != 0 || Misc.parsecolor(text0) != 0) && Game.fl_run.fl.getChildCount() > 0 && Misc.parsecolor(text0) != 0) {
                    ScreenAppear.initprevious(Game.fl_run.fl);
                    Game.fadeinout = true;
                }
                Game.fl_run.freeimage();
                game.initflrun();
                Launch360.setparam("clean");
                Launch360.run();

                // Color value 0 marks a transparent screen; when augmented reality has ended, the
                // map trace is reset as well.
                if (Misc.parsecolor(text0) == 0) {
                    Game.transparentcolor = true;
                } else Game.transparentcolor = false;

                if (Game.transparentcolor == true && game.endedAR() == true) {
                    Carte.resetgametrace();
                }
                Game.fl_run.setcolor(Misc.parsecolor(text0));
                if (Misc.parsecolor(text0) != 0) Common.mainview.setBackgroundColor(Misc.parsecolor(text0));
            }
            break;

            case Display.DISP_PICT:
            // "#$#path" saves a snapshot of the current run layer as an 80-quality JPEG to path;
            // any failure is dropped, and the game goes on anyway.
            if (text0.startsWith("#$#") == true) {
                try {
                    GameFL gfl;

                    gfl = Game.givecurrentflrun();
                    View v = gfl.fl;

                    v.setDrawingCacheEnabled(true);
                    Bitmap bm;

                    bm = Bitmap.createBitmap(v.getDrawingCache());
                    v.setDrawingCacheEnabled(false);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] b = baos.toByteArray();
                    Misc.ecrirefichierbinaire(text0.substring(3), b);

                } catch (Throwable ex) {
                }
            } else {
                List<Object> lo;
                String s1;

                lo = game.replacevarbyvalue(text0, false);
                s1 = (String)lo.get(0);

                if (s1.endsWith(".gif")) {
                    View v;
                    v = displaygif(s1);
                    if (v != null) {
                        Game.givecurrentflrun().addview(v);
                    }
                } else {
                    View v;
                    v = displayiv();
                    Game.givecurrentflrun().addview(v);
                }
            }
            break;

            case Display.DISP_TEXT: {
                View v;

                v = displaytv(100, true);
                if (v != null) Game.givecurrentflrun().fl.addView(v);
            }
            break;

            case Display.DISP_WEB: {
                View v;
                v = displaywv();
                if (v != null) Game.givecurrentflrun().fl.addView(v);
            }
            break;

            case Display.DISP_WIND:
            FrameLayout fl;
            fl = displayfl();
            // The window takes every touch, so views beneath it get none while it is open.
            fl.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return(true);
                }
            });
            Game.fl_run.fl.addView(fl);

            // The window is pushed as the current run layer, so later displays go inside it until
            // DISP_CLOSE pops it.
            Game.addflrun(fl, gamerect);
            Game.givecurrentflrun().setcolor(Misc.parsecolor(text0));
            break;

            case Display.DISP_CLOSE:
            Game.removeflrun();
            break;

            case Display.DISP_VIDEO:
            VideoView vv;
            vv = displayvv();
            Game.givecurrentflrun().fl.addView(vv);
            vv.start();
            break;

            case Display.DISP_MAP:
            Carte.resetgametrace();

            String s = text0;
            if (s != null && !s.isEmpty()) {

                // A leading "{a,b}" block is passed to Carte.setspecialmode, and the rest is read
                // as "poi#zoom#x#y".
                if (s.startsWith("{")) {
                    int f = s.indexOf("}");

                    s =  s.substring(f+1);

                    Carte.setspecialmode(text0.substring(1, f).split(","));
                }

                String[] p = s.split("#");
                if (p.length == 4) {
                    Waypoint w = GPX.gpx.findpoi(p[0]);
                    if (w == null) {
                        // When the named point is unknown, the point from Game.getpoi(-1) is used.
                        w = GPX.gpx.findpoi(Game.getpoi(-1));
                    }
                    if (w != null) {
                        int zoom;
                        int x;
                        int y;
                        int vx;
                        int vy;

                        zoom = -1;
                        x = -1;
                        y = -1;
                        if (p.length >= 2) try {
                            zoom = Integer.valueOf(p[1]);
                        } catch (NumberFormatException ex) {
                            break;
                        }
                        if (p.length >= 3) try {
                            x = Integer.valueOf(p[2]);
                        } catch (NumberFormatException ex) {
                            break;
                        } else x = 500;
                        if (p.length >= 4) try {
                            y = Integer.valueOf(p[3]);
                        } catch (NumberFormatException ex) {
                            break;
                        } else y = 375;

                        Carte.gmap.moveCamera(CameraUpdateFactory.zoomTo(zoom));

                        // Two screen points 100 game units apart on each axis give the degrees
                        // spanned by 100 units at this zoom.
                        Projection proj = Carte.gmap.getProjection();
                        Point pt = new Point(GameRect.adapt(500), GameRect.adapt(375));
                        LatLng orig = proj.fromScreenLocation(pt);

                        Point pt2 = new Point(GameRect.adapt(400), GameRect.adapt(275));
                        LatLng orig2 = proj.fromScreenLocation(pt2);

                        // x and y name the screen spot where the point should appear. If
                        // getnormwidth returns 1000 and x is 600, vx is -100, so the camera center
                        // shifts one 100-unit span of longitude from the point and the point lands
                        // at x 600.
                        vx = game.getnormwidth() / 2 - x;
                        vy = game.getnormheight() / 2 - y;

                        double lat = w.latitude + (orig.latitude - orig2.latitude) * vy / 100.0;
                        double lon = w.longitude + (orig.longitude - orig2.longitude) * vx / 100.0;

                        Carte.gotopoint(lat, lon, zoom, 1000, 1);
                    }
                }
            }
            break;

            case Display.DISP_SOUND:
            Misc.lanceson(text0, false);
            break;
        }

        game.goon(null);
    }

    /**
     * Web client that reports end pages to the game and guards the bridge.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Reaching a page whose path ends in winend.html or lostend.html records that page
            // name as the game input.
            if (request.getUrl().getPath().endsWith("winend.html")) {
                Game.setsaisie("winend.html", 0);
            }
            if (request.getUrl().getPath().endsWith("lostend.html")) {
                Game.setsaisie("lostend.html", 0);
            }
            // A page of another site than the game's page gets no bridge to the game.
            Uri url = request.getUrl();
            // The site is compared by scheme and authority, and only main-frame loads count, so
            // frames inside the game's page keep the bridge.
            if (request.isForMainFrame() && !(Objects.equals(url.getScheme(), webpage.getScheme()) && Objects.equals(url.getAuthority(), webpage.getAuthority())))
                webView.removeJavascriptInterface("Android");

            return false; // Let WebView load the page
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /**
     * Methods exposed to page scripts as the Android object. Except for winend, each one moves its
     * work onto the UI thread, because the bridge calls them on another thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void winend() {
            Game.setsaisie("winend.html", 0);
        }

        @JavascriptInterface
        public void callback_getvars(final String callback) {
            Misc.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String ss;

                    ss = GPX.game.savesession().toString().replace("'", "’");
                    ss = ss.replace("\\n", "$£");
                    ss = callback+"('"+ss+"')";
                    wv.evaluateJavascript("javascript:"+ss, null);
                }
            });
        }
        @JavascriptInterface
        public void callback_setvar(final String name, final String value) {
            Misc.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GPX.game.affectvar(name, 0, value.replace("$£", "\n"));
                }
            });
        }
        @JavascriptInterface
        public void callback_exec(final String seqname) {
            Misc.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GPX.game.runseqalone(seqname, null);
                }
            });
        }
    }

}
