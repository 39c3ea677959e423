/*
 * Static hub that builds and tears down every screen of a map-and-walk app inside one root
 * FrameLayout: the four-slot bottom bar, intro screens, a POI tile grid or list, waypoint detail
 * views, settings, language, info and filter popups, and the elevation profile. State is shared
 * through static fields, so init must run first, then setparams, and setcolors and setfonts before
 * any builder, because builders dereference activity, mainview, maprl and the colours. Navigation
 * never happens here directly: click handlers call GPX.gpx.changestatus, backarrow, launchothergpx
 * or GPX.game methods. The screen code calls the builders again on those changes. Each popup adds
 * a full-screen overlay to mainview and removes it when its validate button is pressed.
 * clearcontainer empties mainview between screens.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.ListAdapter;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.MiscWebView;
import com.brirolio.misclib.PDF;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.ScreenAppear;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Common {

    /**
     * Activity given to init. It is used for resources, assets, findViewById and widget
     * construction, so every builder fails until init has run.
     */
    private static Activity activity;
    /**
     * mainview is the root every builder adds to; clearcontainer keeps only its child at index 0.
     * bottombarfl is created lazily by createmenubar and set back to null by clearcontainer, so
     * the next screen rebuilds it.
     */
    public static FrameLayout mainview,bottombarfl;
    /**
     * Flags written by endsettings and read here, for example sonok, which gates sound and
     * text-to-speech in viewpoint.
     */
    public static Options options;
    /**
     * Elevation profile renderer built in init. showrelief wires it to its scroll and image views
     * on the first call.
     */
    public static Profil profil;
    /**
     * List entries shown by initlistdialog. The item click listener reads this static field at
     * click time, so it always resolves positions against the most recent list passed in.
     */
    private static Liste[] liste;
    /**
     * Map container. sizemap positions it; showmap and hidemap toggle it.
     */
    public static RelativeLayout maprl;
    private static Handler commonhandler;
    // params
    private static HTTPCommand httpcommandpoi;
    /**
     * One of the COMMON_ bar constants, set through setbottomparams and tested throughout
     * drawmenubar.
     */
    private static int typebottombar;
    /**
     * Asset file names indexed by the style constants below. getfont is called with all four
     * styles, so a supplied array needs four entries in bold, semibold, regular, light order.
     */
    private static String[] fonts;
    /**
     * Design-size title text height. initintrowalk scales it by ref/720.
     */
    private static int txtintrosize;
    /**
     * Background colour given to the elevation profile in showrelief.
     */
    private static final int Color_Beige = 0xFFEDEBDF;
    /**
     * Indexes into fonts and selectors for getfont's fallback switch.
     */
    private static final int BOLD = 0, SBOLD = 1, REGULAR = 2, LIGHT = 3;

    // valeurs possibles
    public static final int COMMON_DEFAULTBAR = 0;
    /**
     * SIMPLEBAR moves the list/map toggle into slot two and the relief button into slot three.
     * NOBAR makes drawmenubar return before touching the map or bar. Any other value, such as
     * DEFAULTBAR, gets the full layout.
     */
    public static final int COMMON_SIMPLEBAR = 1;
    public static final int COMMON_NOBAR = 2;
    // ------------------------------------------------
    // ------------------------------------------------
    public static void init(Activity _activity) {
        // The activity must be stored before Profil is constructed with it. Each call replaces
        // options and profil with fresh instances.
        activity = _activity;
        options = new Options();
        profil = new Profil(activity);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void setparams(FrameLayout _mainview,RelativeLayout _maprl){
        // Both references must be set before any builder runs: every view is added to mainview,
        // and sizemap, showmap and hidemap dereference maprl.
        mainview = _mainview;
        maprl = _maprl;
    }
    public static void setbottomparams(int _type){
        typebottombar = _type;
    }
    public static int getbottomparams(){
        return(typebottombar);
    }
    /**
     * Brand colours shared by all builders. Until setcolors runs they hold the int default 0,
     * which Android treats as fully transparent.
     */
    public static int vertRScolor;
    public static int blanccolor;
    public static int orangeRScolor;
    public static int griscolor;
    public static void setcolors(int _vertclr,int _blancclr,int _orangeclr,int _griscolor){
        vertRScolor = _vertclr;
        blanccolor = _blancclr;
        orangeRScolor = _orangeclr;
        griscolor = _griscolor;
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void setfonts(int _titlesize,String[] _fonts){
        // Title size is used only by initintrowalk. A null font array makes getfont fall back to
        // its built-in asset paths.
        txtintrosize = _titlesize;
        fonts = _fonts;
    }
    /**
     * Returns an asset path for Typeface.createFromAsset. With a custom array, getfont(SBOLD) on
     * {"A.ttf","B.ttf","C.ttf","D.ttf"} gives "fonts/B.ttf". Without one, the switch picks a
     * bundled file.
     */
    private static String getfont(int style){
        if(fonts==null){
            // default sits on the REGULAR label, so any style outside the four constants falls
            // through to the regular file.
            switch(style) {
                default:
                case REGULAR:
                    return("fonts/Montserrat-Regular.otf");
                case SBOLD:
                    return("fonts/Montserrat-SemiBold.otf");
                case BOLD:
                    return("fonts/Montserrat-Bold.otf");
                case LIGHT:
                    return("fonts/Montserrat-Light.otf");
            }
        }
        else
            return("fonts/"+fonts[style]);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static FrameLayout gradientview(int w, int h, int resimage, String author){
        // mainbox
        FrameLayout fl = MiscView.initv(new MiscRect(-1,-1,w,h));
        // Builds the popup card used by settings, language, info and filters. A left-to-right
        // gradient from vertRScolor to the degradeRS colour covers a rounded box of size w by h.
        int colors[] = new int[] {vertRScolor,ContextCompat.getColor(activity,R.color.degradeRS) };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gd.setCornerRadius(Misc.givesize(25));
        fl.setBackground(gd);
        // Clipping to the rounded outline keeps the square child strips added below from painting
        // over the card's corners.
        fl.setClipToOutline(true);
        // bande orange
        FrameLayout flo = MiscView.initv(new MiscRect(0,Misc.givesize(50),w,Misc.givesize(2)));
        flo.setBackgroundColor(orangeRScolor);
        fl.addView(flo);
        // bande blanche
        flo = MiscView.initv(new MiscRect(0,Misc.givesize(52),w,h-Misc.givesize(76)));
        flo.setBackgroundColor(blanccolor);
        fl.addView(flo);
        // copyright
        TextView tv = MiscView.inittv(new MiscRect(0,h-Misc.givesize(24),w,Misc.givesize(24)));
        if(author==null) {
            ApplicationInfo applicationInfo = Misc.activity.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (stringId != 0)
                tv.setText("\u00A9 " + Misc.activity.getString(applicationInfo.labelRes));
            else
                tv.setText("\u00A9 Trailkit");
        }
        else
            tv.setText(author);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(vertRScolor);
        fl.addView(tv);
        // image top
        ImageView iv = MiscView.initiv(null,new MiscRect((w-((int)(40*Misc.getdensity())))/2,(int)(6*Misc.getdensity()),(int)(40*Misc.getdensity()),(int)(40*Misc.getdensity()) ));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(),resimage,null));
        iv.setColorFilter(Color.WHITE);
        fl.addView(iv);
        return(fl);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    private static void createmenubar(){
        // Idempotent: once the bar exists it is reused, so callers can call this before every
        // redraw.
        if(bottombarfl!=null)
            return;
        // The bar height is one fifteenth of the screen, and placeview puts it flush at the
        // bottom. On a 1080x1920 screen the bar is 128 px high at y 1792.
        bottombarfl = MiscView.initv(new MiscRect(0,-2,Misc.width,Misc.height/15));
        MiscView.placeview(bottombarfl,new MiscRect(0,Misc.height-Misc.height/15,Misc.width,Misc.height/15));
        // This id lets removebackgroundgame find the bar through findViewById and show it again.
        bottombarfl.setId(R.id.bottombar);
        bottombarfl.setBackgroundColor(vertRScolor);
        mainview.addView(bottombarfl);
    }
    /**
     * Creates the bar if needed and makes it visible; it does not add any icons.
     */
    public static void showmenubar(){
        createmenubar();
        bottombarfl.setVisibility(View.VISIBLE);
    }
    /**
     * Only hides the bar, so its children survive for a later showmenubar. Does nothing if the bar
     * was never created.
     */
    public static void hidemenubar(){
        if(bottombarfl!=null)
            bottombarfl.setVisibility(View.GONE);
    }
    /**
     * action is a comma-separated token list and must not be null. An empty string hides the bar.
     * Otherwise the bar is rebuilt with one icon in the first slot. Every token beginning with
     * "info" or "back" overwrites that same icon and listener, so for "info,back" the back arrow
     * wins.
     */
    static void gamemenubar(String action){
        if(action.isEmpty())
            hidemenubar();
        else {
            createmenubar();
            // Empties the bar one child at a time so the separators and icon are not stacked on
            // top of old ones.
            while(true) {
                if(bottombarfl.getChildCount()<=0)
                    break;
                bottombarfl.removeViewAt(0);
            }
            // commonmenubar also calls showmenubar, so a bar hidden by an earlier empty action
            // becomes visible again here.
            commonmenubar();
            ImageView iv = MiscView.initiv(null, new MiscRect(0, Misc.height / 60, Misc.width / 4, Misc.height / 30));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setColorFilter(Color.WHITE);
            bottombarfl.addView(iv);
            String[] s = action.split(",");
            for(int i=0;i<s.length;i++) {
                // The match is a prefix test, so a token such as "infos" also selects the info
                // icon.
                if(s[i].startsWith("info")) {
                    iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_mentions, null));
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both game icons hand control to a named branch of GPX.game rather
                            // than changing the map status.
                            GPX.game.gobranch("aboutpress", false);
                        }
                    });
                }
                if(s[i].startsWith("back")) {
                    iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_back, null));
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GPX.game.gobranch("backpress", false);
                        }
                    });
                }
            }
        }
    }
    // ------------------------------------------------
    // ------------------------------------------------
    private static void commonmenubar(){
        // Draws three 1-px white separators at one, two and three quarters of the width. It does
        // not clear existing children. Each separator starts at height/60 and is height/30 tall,
        // so it is centred in the height/15 bar: for 1920 that is y 32, height 64, in a 128 bar.
        showmenubar();
        // premiere separation
        FrameLayout fl = MiscView.initv(new MiscRect(Misc.width/4,Misc.height/60,1,Misc.height/30));
        fl.setBackgroundColor(Color.WHITE);
        bottombarfl.addView(fl);
        // deuxieme separation
        fl = MiscView.initv(new MiscRect(Misc.width*2/4,Misc.height/60,1,Misc.height/30));
        fl.setBackgroundColor(Color.WHITE);
        bottombarfl.addView(fl);
        // troisieme separation
        fl = MiscView.initv(new MiscRect(Misc.width*3/4,Misc.height/60,1,Misc.height/30));
        fl.setBackgroundColor(Color.WHITE);
        bottombarfl.addView(fl);
    }
    public static void drawmenubarbackonly(){
        // Puts the map into the game rectangle before drawing the bar. The loop dereferences
        // bottombarfl before commonmenubar could create it, so the bar must already exist when
        // this is called.
        sizemap(true);
        while(true) {
            if(bottombarfl.getChildCount()<=0)
                break;
            bottombarfl.removeViewAt(0);
        }
        commonmenubar();
        // premiere chaine
        ImageView iv = MiscView.initiv(null,new MiscRect(0,Misc.height/60,Misc.width/4,Misc.height/30));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        bottombarfl.addView(iv);
        iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_back,null));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only action re-applies the status held in GPX.status through changestatus.
                GPX.gpx.changestatus(GPX.status);
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    // statut 4 : carte, 12 : liste
    public static void drawmenubar(boolean menuopen){
        // With no bar, the method returns before sizemap, so the map keeps whatever placement it
        // had.
        if(typebottombar==COMMON_NOBAR)
            return;
        // The map takes the full screen minus the bar height. Each slot below is a quarter-width
        // ImageView starting at height/60.
        sizemap(false);
        commonmenubar();
        // premiere chaine
        ImageView iv = MiscView.initiv(null,new MiscRect(0,Misc.height/60,Misc.width/4,Misc.height/30));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        bottombarfl.addView(iv);
        // Slot one shows settings only when menuopen is set and the state is the menu with a
        // track, walking without a track, or the POI list without a track. In every other case it
        // is a back arrow calling backarrow(false).
        if((GPX.gpx.status==GPX.STATE_MENUNEW && GPX.gpx.hastrack()) || (GPX.gpx.status==GPX.STATE_WALK && !GPX.gpx.hastrack()) || (GPX.gpx.status==GPX.STATE_LISTPOIWALK && !GPX.gpx.hastrack())) {
            if(menuopen) {
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_settings, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.popupsettings();
                    }
                });
            }
            else {
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_back, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GPX.gpx.backarrow(false);
                    }
                });
            }
        }
        else {
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_back, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.backarrow(false);
                }
            });
        }
        // deuxieme chaine
        iv = MiscView.initiv(null,new MiscRect(Misc.width/4,Misc.height/60,Misc.width/4,Misc.height/30));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        // Default bar while walking a track: the info icon.
        if(typebottombar!=COMMON_SIMPLEBAR && GPX.gpx.status==GPX.STATE_WALK && GPX.gpx.hastrack()){
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_mentions,null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With several segments and one selected, the click opens the first waypoint
                    // of the selected line as a POI. Otherwise it shows distance figures for the
                    // last known location.
                    if(GPX.gpx.nbsegs()>1 && GPX.gpx.selectedline!=-1){
                        GPX.gpx.nearwpt = null;
                        GPX.gpx.currentwpt = GPX.gpx.givelineselected().wpt[0];
                        Carte.memopoint();
                        GPX.gpx.changestatus(GPX.STATE_POIWALK);
                    }
                    else
                        popupinfo(MiscLocation.givelastlocation(),GPX.gpx);
                }
            });
        }
        else if(typebottombar==COMMON_SIMPLEBAR && GPX.gpx.status==GPX.STATE_WALK && GPX.game.isempty() && !menuopen) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_list, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.changestatus(GPX.STATE_LISTPOIWALK);
                }
            });
        }
        else if(typebottombar==COMMON_SIMPLEBAR && GPX.gpx.status==GPX.STATE_LISTPOIWALK && !GPX.gpx.ismenu() && !menuopen) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_map, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.changestatus(GPX.STATE_WALK);
                }
            });
        }
        // troisieme chaine
        iv = MiscView.initiv(null,new MiscRect(Misc.width*2/4,Misc.height/60,Misc.width/4,Misc.height/30));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        // Default bar: the same list/map toggle, placed in slot three instead of slot two.
        if(typebottombar!=COMMON_SIMPLEBAR && GPX.gpx.status==GPX.STATE_WALK && GPX.game.isempty() && !menuopen) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_list, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.changestatus(GPX.STATE_LISTPOIWALK);
                }
            });
        }
        else if(typebottombar!=COMMON_SIMPLEBAR && GPX.gpx.status==GPX.STATE_LISTPOIWALK && !GPX.gpx.ismenu() && !menuopen) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_map, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.changestatus(GPX.STATE_WALK);
                }
            });
        }
        else if(typebottombar==COMMON_SIMPLEBAR && GPX.gpx.hastrack() && (GPX.gpx.status==GPX.STATE_WALK || GPX.gpx.status==GPX.STATE_LISTPOIWALK ) && !menuopen && (GPX.gpx.nbsegs()==1 || GPX.gpx.selectedline!=-1) ) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_relief, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.gpx.changestatus(GPX.STATE_RELIEF);
                }
            });
        }
        // quatrieme chaine
        iv = MiscView.initiv(null,new MiscRect(Misc.width*3/4,Misc.height/60,Misc.width/4,Misc.height/30));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        if((GPX.gpx.status==GPX.STATE_MENUNEW && GPX.gpx.hastrack()) || (GPX.gpx.status==GPX.STATE_WALK && !GPX.gpx.hastrack())) {
            // The credits link needs a POI named by CREDITS, and it only appears while the menu is
            // open in the menu-with-track or walk-without-track states.
            if(GPX.gpx.existpoi(CREDITS)!=null && menuopen){
                bottombarfl.addView(iv);
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_link, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GPX.gpx.changestatus(GPX.STATE_CREDITS);
                    }
                });
                return;
            }
        }
        // On credits or any POI view, a current waypoint that carries its own track gets an eye
        // icon launching that track.
        if(GPX.gpx.status==GPX.STATE_CREDITS || GPX.gpx.status==GPX.STATE_POIWALK || GPX.gpx.status==GPX.STATE_POIWALKFROMLIST || GPX.gpx.status==GPX.STATE_POIWALKFROMRELIEF) {
            if(GPX.gpx.currentwpt!=null && GPX.gpx.currentwpt.hasgpx() ){
                bottombarfl.addView(iv);
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_visibility, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GPX.gpx.launchothergpx(null);
                    }
                });
                // If a view with id hasgpx exists in the activity, it gets the same action, so
                // both controls open the linked track.
                ImageView ivout = activity.findViewById(R.id.hasgpx);
                if(ivout!=null) {
                    ivout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GPX.gpx.launchothergpx(null);
                        }
                    });
                }
                return;
            }
        }
        // Clicking resets the game and runs its "creditspress" branch. When the game then has
        // neither an init nor a first sequence, only a back arrow is left in the bar.
        if(GPX.game.hascreditsequence() && GPX.gpx.status==GPX.STATE_WALK ) {
            bottombarfl.addView(iv);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_warning, null));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GPX.game.initial();
                    GPX.gpx.game.run("creditspress");
                    if(!GPX.gpx.game.hasinitsequence() && !GPX.gpx.game.hasfirstsequence())
                        drawmenubarbackonly();
                }
            });
            return;
        }
        // Filters take slot four while walking or listing whenever the data defines any.
        // managefilters then decides where to go after validation.
        if(GPX.gpx.status==GPX.STATE_WALK || GPX.gpx.status==GPX.STATE_LISTPOIWALK) {
            if(GPX.gpx.hasfilters()) {
                bottombarfl.addView(iv);
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_sort, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.managefilters();
                    }
                });
                return;
            }
        }
        // Default bar: relief goes in slot four under the same single-line rule used for the
        // simple bar's slot three.
        if(typebottombar!=COMMON_SIMPLEBAR && GPX.gpx.hastrack() && (GPX.gpx.status==GPX.STATE_WALK || GPX.gpx.status==GPX.STATE_LISTPOIWALK ) ) {
            if(!menuopen && (GPX.gpx.nbsegs()==1 || GPX.gpx.selectedline!=-1) ) {
                bottombarfl.addView(iv);
                iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_relief, null));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GPX.gpx.changestatus(GPX.STATE_RELIEF);
                    }
                });
            }
        }
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void sizemap(boolean gameview){
        // In game view, the map fills the rectangle held in Game. Otherwise it spans the full
        // width and stops at the bar: 1080x1792 on a 1080x1920 screen.
        if(gameview)
            MiscView.placeview(maprl,new MiscRect(Game.dx,Game.dy,Game.width,Game.height));
        else
            MiscView.placeview(maprl,new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
    }
    public static void showmap(){
        maprl.setVisibility(View.VISIBLE);
    }
    public static void hidemap(){
        maprl.setVisibility(View.GONE);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    private static void managefilters(){
        // Opens the filter popup and acts on its validation. While walking, re-entering STATE_WALK
        // redraws the map with the new selection. From the list, a null result from listpoi shows
        // an alert and reopens the popup recursively until a selection yields POIs; otherwise the
        // list is shown again.
        popupfilters(new Runnable() {
            @Override
            public void run() {
                // aucun poi -> on reaffiche le filtre
                if(GPX.gpx.status==GPX.STATE_WALK)
                    GPX.gpx.changestatus(GPX.STATE_WALK);
                else {
                    if(GPX.gpx.listpoi(true, null, true)==null) {
                        Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_avis7));
                        managefilters();
                        return;
                    }
                    GPX.gpx.changestatus(GPX.STATE_LISTPOIWALK);
                }
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public final static String CREDITS = "#Credits";
    public static void initintromenunew() {
        // Three stacked image bands form the home menu. The first two are height/3-2 tall, leaving
        // a 2-px gap below each. The third starts at 2h/3 and is 4h/15 tall, ending at 14h/15, the
        // top of the bar. With h=1920 the bands are 0-638, 640-1278 and 1280-1792.
        int pavl = Misc.height / 3 - 2;
        ImageView ivfond = MiscView.initiv(null, new MiscRect(0,0, Misc.width, pavl));
        ivfond.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.front1br, null));
        ivfond.setId(R.id.parcours);
        mainview.addView(ivfond);
        ivfond = MiscView.initiv(null, new MiscRect(0,Misc.height/3, Misc.width, pavl));
        ivfond.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.front2br, null));
        ivfond.setId(R.id.poi);
        mainview.addView(ivfond);
        ivfond = MiscView.initiv(null, new MiscRect(0,Misc.height*2/3, Misc.width, Misc.height*4/15));
        ivfond.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.front30br, null));
        ivfond.setId(R.id.relief);
        mainview.addView(ivfond);
        // parcours
        int y = (Misc.height / 3 - Misc.givesize(54)) / 2;
        TextView tv = MiscView.inittv(new MiscRect(0, y, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_1).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
        FrameLayout fl = MiscView.initv(new MiscRect(-1, y + Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);
        mainview.addView(fl);
        tv = MiscView.inittv(new MiscRect(0, y + Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_11).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
        // pois
        int y1 = y + Misc.height / 3;
        tv = MiscView.inittv(new MiscRect(0, y1, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_2).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
        fl = MiscView.initv(new MiscRect(-1, y1 + Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);
        mainview.addView(fl);
        tv = MiscView.inittv(new MiscRect(0, y1 + Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_21).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
        // relief
        int y2 = y1 + (Misc.height * 9 / 15) / 2;
        tv = MiscView.inittv(new MiscRect(0, y2, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_3).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
        fl = MiscView.initv(new MiscRect(-1, y2 + Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);
        mainview.addView(fl);
        tv = MiscView.inittv(new MiscRect(0, y2 + Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_31).toUpperCase());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);
        mainview.addView(tv);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void initintrowalk(String title) {
        // The background covers the whole screen. An empty title switches it to letterboxed on
        // black and skips the title box, logo and tagline.
        ImageView ivfond = MiscView.initiv("background.jpg", new MiscRect(0, 0, Misc.width, Misc.height));
        ivfond.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainview.addView(ivfond);
        if(title.isEmpty()){
            ivfond.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivfond.setBackgroundColor(Color.BLACK);
            return;
        }
        // Layout is designed on a 720-wide 9:16 canvas. ref is the screen width, or height*9/16
        // when the screen is shorter than 16:9, so everything fits the screen height. On
        // 1080x1920, ref stays 1080.
        int ref = Misc.width;
        if (Misc.height <  Misc.width * 16 / 9)
            ref= Misc.height * 9 / 16;
        // The title box is 470x382 at top 196 on the design canvas. With ref 1080 that is 705x573
        // at y 294.
        int s = ref * 470 / 720;
        int h = ref * 382 / 720;
        int t = ref * 196 / 720;
        // On screens taller than 16:9, half the extra height is added to push the content down to
        // the middle. For 1080x2340 the extra is 420, so t grows by 210.
        if (Misc.height - Misc.width * 16 / 9 > 0)
            t += (Misc.height - Misc.width * 16 / 9) / 2;
        TextView tv = MiscView.inittv(new MiscRect(-1, t, s, h));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)txtintrosize*ref/720f);
        tv.setText(title);
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        // The measured width drops by 40 to match the 20+20 side padding. The top padding then
        // centres the wrapped title inside the box height.
        s -=40;
        tv.setPadding(20,(h-MiscView.giveheight(tv,s))/2,20,0);
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x99414E11);
        d.setStroke(1,Color.WHITE);
        tv.setBackground(d);
        mainview.addView(tv);
        // The logo is a square 179/720 of ref at 80/720 from the top, given the same tall-screen
        // offset as the title.
        s = ref* 179 / 720;
        t = ref* 80 / 720;
        if (Misc.height - Misc.width * 16 / 9 > 0)
            t += (Misc.height - Misc.width * 16 / 9) / 2;
        ImageView iv = MiscView.initiv(null, new MiscRect(-1, t, s, s));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A logo.png in the app's files takes priority over the bundled drawable.
        Bitmap b = Misc.loadbitmap(Misc.givefile("logo.png"));
        if(b!=null)
            iv.setImageBitmap(b);
        else
            iv.setImageResource(R.drawable.logo);
        mainview.addView(iv);
        // The tagline comes from the preference text passed through getlanguage, set in the
        // semibold font.
        tv = MiscView.inittv(new MiscRect(Misc.givesize(10), -2, Misc.width - Misc.givesize(20), Misc.givesize(160)));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(18));
        tv.setText(Misc.getlanguage(GPX.gpx.pref.accroche, null));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(SBOLD)));
        mainview.addView(tv);
    }
    public static void showmenu(ParamRunnable fclick){
        // Tiles use the 720-based canvas. dec is the left margin that centres the ref-wide canvas
        // when the screen is wider than 9:16.
        int ref = Misc.width;
        int dec = 0;
        if(Misc.height<Misc.width*16/9) {
            ref = Misc.height*9/16;
            dec = (Misc.width - ref)/2;
        }
        // Tiles are ww square with pitch dd, leaving a 24/720 gap. With ref 1080, ww=462 and
        // dd=498.
        int ww = ref*308/720;
        int dd = ref*332/720;
        // Vertical start centres (n+1)/2 rows below the logo area. For 5 POIs that is 3 rows.
        int y = (Misc.height - ref*140/720 -((GPX.gpx.poi.length+1)/2)*ww)/2+ref*170/720;
        // Extracts logo.png from a zip named like the track file with its last four characters
        // replaced, so "walk.gpx" gives "walk.zip".
        Misc.loadfromzip(Misc.givefile(GPX.gpx.filename.substring(0,GPX.gpx.filename.length()-4)+".zip"), "logo.png","logo.png");
        ImageView iv = MiscView.initiv("logo.png",new MiscRect((ref*520/720)/2+dec,ref*80/720,ref*200/720,ref*200/720));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainview.addView(iv);
        // tri
        List<Waypoint> sortarray = new ArrayList<>();
        for(int i=0;i<GPX.gpx.poi.length;i++) {
            int pos = 0;
            for (; pos < sortarray.size(); pos++) {
                if(GPX.gpx.poi[i].name.compareTo(sortarray.get(pos).name)<0){
                    sortarray.add(pos,GPX.gpx.poi[i]);
                    break;
                }
            }
            if(pos==sortarray.size()) {
                sortarray.add(GPX.gpx.poi[i]);
            }
        }
        // affichage
        for(int i=0;i<GPX.gpx.poi.length;i++){
            Waypoint wpt = sortarray.get(i);
            FrameLayout fl;
            // With an odd count, the last tile falls in the left column (i even) and is centred
            // instead.
            if(i==GPX.gpx.poi.length-1 && i%2==0)
                fl = MiscView.initv(new MiscRect((Misc.width - ww) / 2,(i/2)*dd+y,ww,ww));
            else
                fl = MiscView.initv(new MiscRect(ref*40/720+dec+(i%2)*dd,(i/2)*dd+y,ww,ww));
            fl.setBackgroundResource(R.drawable.dialog_bg);
            fl.setClipToOutline(true);
            mainview.addView(fl);
            // The tag stores the tile's index in the unsorted GPX.gpx.poi array, found by
            // identity. initlistdialog's click runnable uses it to index that array.
            fl.setTag(0);
            for(int j=0;j<GPX.gpx.poi.length;j++) {
                if(GPX.gpx.poi[j]==wpt)
                    fl.setTag(j);
            }
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is handed to the runnable through setparam before run,
                    // which is how the caller reads the tag.
                    fclick.setparam(view);
                    fclick.run();
                }
            });
            // contenu
            if(wpt.toloadgpx()!=null && wpt.toloadgpx().startsWith("CODE@?")){
                TextView tv = MiscView.inittv(new MiscRect(0,0,ww,ww));
                tv.setBackgroundColor(vertRScolor);
                tv.setTextColor(blanccolor);
                tv.setText("+");
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,(ref*300f/720f));
                tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(REGULAR)));
                // The top padding centres the glyph's measured height in the tile and lifts it by
                // 5 scaled units.
                tv.setPadding(0,(ww-MiscView.giveheight(tv,ww))/2-Misc.givesize(5),0,0);
                fl.addView(tv);
            }
            else {
                // Uses the first photo unless it is missing, empty, a URL or a PDF; then the
                // second photo; then background.jpg.
                String s = wpt.hasphotoname(0);
                if(s==null || s.isEmpty() || s.startsWith("http") || s.endsWith(".pdf")) {
                    s = wpt.hasphotoname(1);
                    if(s==null || s.isEmpty())
                        s = "background.jpg";
                }
                if(s!=null) {
                    ImageView imv = MiscView.initiv(s, new MiscRect(0, 0, ww, ww));
                    imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fl.addView(imv);
                }
                // label
                int dw = ref*64/720;
                TextView tv = MiscView.inittv(new MiscRect(0,ww-dw,ww,dw));
                tv.setBackgroundColor(vertRScolor);
                tv.setTextColor(blanccolor);
                tv.setText(Misc.getlanguage(wpt.name, null));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,(ref*24f/720f));
                tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(REGULAR)));
                if(MiscView.giveheight(tv,ww-10)>ref*34/720)
                    tv.setPadding(5,0,5,0);
                else
                    tv.setPadding(5,18,5,0);
                fl.addView(tv);
            }
        }
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void closeviewpoi() {
        // Stops everything a waypoint view may have started: pending handler work, the game
        // background, PDF rendering, sound, speech, a visible video and a visible web page. The
        // views themselves stay until clearcontainer removes them.
        if (commonhandler != null) {
            commonhandler.removeCallbacksAndMessages(null);
            commonhandler = null;
        }
        // While the whole game is running, its background is left in place. It is removed only
        // when the game runs partially.
        if(GPX.game.isrunningall())
            ; // nothing
        else if(GPX.game.isrunning())
            removebackgroundgame();
        PDF.close();
        Misc.stopson();
        Misc.stopTTS();
        VideoView vv = mainview.findViewById(R.id.videoview);
        if(vv!=null && vv.getVisibility()==View.VISIBLE) {
            vv.stopPlayback();
            Waypoint.closevideo();
        }
        WebView wv = mainview.findViewById(R.id.webview);
        if(wv!=null && wv.getVisibility()==View.VISIBLE) {
            wv.loadUrl("about:blank");
        }
    }
    private static void imagefromhttp(Waypoint wpt){
        // Downloads the waypoint's remote image into "#temp.txt". When this download is still the
        // latest, it draws the file into the view with id vue and deletes the file.
        String filename =  wpt.hashttpname();
        if (filename.startsWith("http://"))    // security
            filename = "https://"+filename.substring(7);
        // declenche le telechargement
        httpcommandpoi = HTTPManager.newcommand(false, filename, "#temp.txt", "GET", null,false,0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param == null )
                    return;
                ((HTTPCommand) param).set_free();
                // A newer download has replaced httpcommandpoi, so this result is dropped. The
                // shared temp file name is reused by the newer request.
                if (param != httpcommandpoi)
                    return;
                // effectue l'affichage
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView iv = mainview.findViewById(R.id.vue);
                        if (iv != null) {
                            wpt.displayfilename("#temp.txt",iv,0,0);
                        }
                        Misc.givefile("#temp.txt").delete();
                    }
                });
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void viewpoint(Waypoint wpt) {
        // Dispatch order: a .jpg/.jpeg URL falls through to the picture layouts below; any other
        // URL opens a web view; then a PDF, then a video, then photo and text layouts.
        if(wpt.hashttpname()!=null && (wpt.hashttpname().toLowerCase().endsWith(".jpg") || wpt.hashttpname().toLowerCase().endsWith(".jpeg"))) {
            // on continue le traitement dans le picture
        }
        else if(wpt.hashttpname()!=null) {
            // The web view, like the PDF and video views, fills the screen above the bar.
            WebView wv = MiscView.initwv(new MiscRect(0, 0, Misc.width, Misc.height - Misc.height / 15));
            wv.setId(R.id.webview);
            mainview.addView(wv);
            // check filename
            String filename = wpt.hashttpname();
            if (filename.startsWith("http://"))    // security
                filename = "https://" + filename.substring(7);
            MiscWebView.init(wv, filename, true);
            return;
        }
        if(wpt.haspdfname()!=null) {
            ImageView imv = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, Misc.height - Misc.height / 15));
            mainview.addView(imv);
            PDF.init(imv, wpt.haspdfname(), true);
            if(options.sonok)
                Misc.lanceson(wpt.hassoundname(),false);
            return;
        }
        // video ?
        if (wpt.hasvideo()) {
            VideoView vv = MiscView.initvv(new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
            vv.setId(R.id.videoview);
            mainview.addView(vv);
            // hide() is emptied so the controls stay on screen. The back key is the only path to
            // the real super.hide(), and every other key returns true without reaching the default
            // handling.
            Waypoint.mc= new MediaController(activity) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        super.hide();
                        return(false); // indique que la back a ete geree
                    }
                    return (true);
                }
                @Override
                public void hide() {
                    return;
                }
            };
            Waypoint.mc.setAnchorView(vv);
            Waypoint.mc.setMediaPlayer(vv);
            vv.setMediaController(Waypoint.mc);
            // The video is the waypoint's first photo name resolved as a local file, played from
            // the start.
            vv.setVideoURI(Uri.parse(Misc.givefile(wpt.hasphotoname(0)).toString()));
            vv.seekTo( 0 );
            vv.start();
            return;
        }
        // autre
        int hecran = Misc.height-Misc.height/15; // hauteur dispo pour l'affichage
        int hzoom = 0;  // hauteur du texte
        // Description and name default to empty strings, so later isEmpty tests never see null.
        String s = "";
        if(wpt.desc!=null)
            s = wpt.desc;
        String t = "";
        if(wpt.name!=null)
            t = wpt.name;
        // Multilingual text is resolved only when the data declares languages.
        if(GPX.gpx.pref.languages!=null) {
            t = Misc.getlanguage(t,null);
            s = Misc.getlanguage(s,null);
        }
        // Trailing newlines are stripped before measuring, so "abc\n\n" becomes "abc" and adds no
        // blank lines to the height.
        while(s.endsWith("\n"))
            s = s.substring(0,s.length()-1);
        int ref = Misc.width;
        if(Misc.height<Misc.width*16/9)
            ref = Misc.height*9/16;
        // A waypoint linking another track gets a full-screen picture with a translucent
        // description band at the bottom.
        if(wpt.hasgpx()) {
            // image + description
            ImageView iv = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, hecran));
            iv.setId(R.id.vue);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A remote image is fetched asynchronously into this view. A local one is drawn only
            // when cmt is set, starting at picture index 0.
            if(wpt.hashttpname()!=null) {
                imagefromhttp(wpt);
                mainview.addView(iv);
            }
            else if (wpt.cmt!=null) {
                wpt.index=0;
                wpt.displaypicture(iv,Misc.width,hecran);
                mainview.addView(iv);
            }
            // desc scrollable
            int hdesc = ref*208/720;
            TextView tv = MiscView.inittv(new MiscRect(0, hecran - hdesc, Misc.width, hdesc));
            tv.setBackgroundColor(0x99414E11);
            tv.setText(s);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,28f*ref/720f);
            tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(LIGHT)));
            hzoom = MiscView.giveheight(tv,Misc.width-ref*84/720);
            tv.setTextColor(Color.parseColor(GPX.gpx.pref.textcolor));
            // The band is capped at half the screen. Otherwise it grows to text+20+42/720 when
            // needed. With ref 1080 and 400-px text the band becomes 483. With 1000-px text on a
            // 1920 screen it is capped at 960.
            if(hzoom+20 > Misc.height / 2){ // au cas ou trop grand
                hdesc = Misc.height/2;
            }
            else {
                if(hzoom + 10 + ref*42/720> hdesc)
                    hdesc = hzoom + 20 + ref*42/720;
            }
            MiscView.placeview(tv,new MiscRect(0,hecran - hdesc,Misc.width,hdesc));
            // Since growth always leaves the band taller than the text, only the capped case
            // scrolls.
            if(hzoom>hdesc) {
                ScrollView sv = MiscView.initsv(new MiscRect(0, hecran - hdesc, Misc.width, hdesc));
                tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                int dw = ref*42/720;
                tv.setPadding(dw,dw/2,dw,dw/2);
                tv.setMovementMethod(new ScrollingMovementMethod());
                sv.addView(tv);
                mainview.addView(sv);
            }
            else {
                int dw = ref * 42 / 720;
                // Centres the short text vertically inside the band.
                tv.setPadding(dw,(hdesc-hzoom)/2-2,dw,0);
                mainview.addView(tv);
            }
            // trait
            FrameLayout fl = MiscView.initv(new MiscRect(0, hecran - hdesc - 1, Misc.width,1));
            fl.setBackgroundColor(Color.WHITE);
            mainview.addView(fl);
            return;
        }
        // The description view is prepared now and added later inside the scroll layout. fz,
        // 26/720 of ref, is shared with the title.
        TextView tv = MiscView.inittv(null);
        tv.setText(s);
        float fz = ref*26f/720f; // taille du texte
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,fz);
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(REGULAR)));
        tv.setTextColor(Color.BLACK); // defaut, tel que dans le gpx
        // With a picture, the text area is the measured text plus 30/720 top padding and 90/720
        // more, capped so the picture keeps at least 588/720 of ref. With ref 1080 and hecran 1792
        // the cap is 910. Empty text gives 0, leaving a title overlay only.
        if(wpt.hasphoto() || wpt.hashttpname()!=null ) {
            hzoom=MiscView.giveheight(tv,Misc.width-ref*100/720);
            int dd = ref*30/720;
            tv.setPadding(ref*50/720,dd,ref*50/720,0);
            hzoom += dd;
            // Text taller than 52/720+15 is aligned to the start instead of the default alignment.
            if(hzoom>=ref*52/720+15) {
                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            if(s.isEmpty())
                hzoom = 0;
            else {
                hzoom +=ref*90/720;
                int ww = hecran - ref*588/720;
                if(hzoom>ww)
                    hzoom = ww;
                if(wpt.hasvideo()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(Misc.givefile(wpt.hasphotoname(0)).getAbsolutePath());
                    Integer w = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    Integer h = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ww = Misc.width*w/h;
                    if(ww+hzoom<hecran)
                        hzoom = hecran-ww;
                }
            }
        }
        else if(wpt.typeinfo!=Waypoint.ROUTE && wpt.typeinfo!=Waypoint.ROUTED && wpt.typeinfo!=Waypoint.ROUTEG) {
            // pas de fleche : tout l'ecran pour le texte
            hzoom = hecran;
        }
        else {
            // Route waypoints reserve 250 scaled units at the top for the arrow image.
            int ww = Misc.givesize(250);
            hzoom = hecran - ww;
        }
        // position de l'image si necessaire
        if(wpt.hasphoto() || wpt.hashttpname()!=null ) {
            // photo au-dessus du texte
            int hp = hecran-hzoom;
            ImageView iv = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, hp));
            iv.setId(R.id.vue);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(wpt.hashttpname()!=null)
                imagefromhttp(wpt);
            else {
                wpt.index=0;
                wpt.displaypicture(iv,Misc.width,hp);
            }
            mainview.addView(iv);
        }
        // affichage du texte si necessaire
        if(hzoom>0) {
            FrameLayout fl = MiscView.initv(new MiscRect(0, hecran-hzoom, Misc.width, hzoom));
            fl.setBackgroundColor(Color.WHITE);
            mainview.addView(fl);
            // With neither title nor text, only the white panel is drawn.
            if(t.isEmpty() && s.isEmpty()) {
                // rien a faire
            }
            else {
                ScrollView sv = new ScrollView(activity);
                MiscView.placeview(sv,new MiscRect(0, hecran-hzoom, Misc.width, hzoom));
                mainview.addView(sv);
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                sv.addView(ll);
                // titre
                if (!t.isEmpty()) {
                    TextView tvt = MiscView.inittv(null);
                    tvt.setTextSize(TypedValue.COMPLEX_UNIT_PX,fz);
                    tvt.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(SBOLD)));
                    tvt.setTextColor(Color.BLACK);
                    tvt.setText(t);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = ref*30/720;
                    tvt.setLayoutParams(lp);
                    ll.addView(tvt);
                }
                // desc
                if(!s.isEmpty()) {
                    // The description gets 50/720 side padding and 30/720 spacing above and below.
                    int dd = ref * 50 / 720;
                    int dw = ref * 30 / 720;
                    tv.setPadding(dd, 0, dd, dw);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = dw;
                    tv.setLayoutParams(lp);
                    ll.addView(tv);
                }
            }
        }
        else {
            // uniquement titre
            if(t.isEmpty()) {
                // rien
            }
            else {
                // With no text area, a title is overlaid on the bottom 35 scaled units of the
                // picture.
                tv = MiscView.inittv(new MiscRect(0,hecran-Misc.givesize(35),Misc.width,Misc.givesize(35)));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,fz);
                tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(SBOLD)));
                tv.setPadding(0,Misc.givesize(10),0,0);
                tv.setBackgroundColor(0x80000000);
                tv.setTextColor(Color.WHITE);
                tv.setText(t);
                mainview.addView(tv);
            }
        }
        if (wpt.typeinfo == Waypoint.ROUTE || wpt.typeinfo == Waypoint.ROUTED || wpt.typeinfo == Waypoint.ROUTEG) {
            // image fleche
            ImageView iv = MiscView.initiv(null, new MiscRect((Misc.width-Misc.givesize(350))/2,0, Misc.givesize(350), Misc.givesize(250)));
            mainview.addView(iv);
            switch (wpt.typeinfo) {
                case Waypoint.ROUTE:
                    iv.setImageResource(R.drawable.f_continue);
                    break;
                case Waypoint.ROUTED:
                    iv.setImageResource(R.drawable.f_droite);
                    break;
                case Waypoint.ROUTEG:
                    iv.setImageResource(R.drawable.f_gauche);
                    break;
                default:
                    break;
            }
        }
        // Sound plays only when enabled. Speech additionally needs a description and the
        // waypoint's TTS flag, and it reads the localised, trimmed text.
        if(options.sonok) {
            Misc.lanceson(wpt.hassoundname(),false);
            if(wpt.desc!=null && wpt.hastts())
                Misc.lanceTTS(s);
        }
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void popuplanguage(){
        // Full-screen translucent overlay. The empty click listener swallows taps so controls
        // underneath cannot be reached while the popup is open.
        FrameLayout fl = MiscView.initv(new MiscRect(0,0,Misc.width,Misc.height));
        fl.setBackgroundColor(0x80000000);
        mainview.addView(fl);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        FrameLayout flview = gradientview(Misc.givesize(300),Misc.givesize(450),R.drawable.ic_language,null);
        fl.addView(flview);
        int y = Misc.givesize(10);
        RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.VERTICAL);
        // Buttons go in a radio group. Each language the data supports adds a 60-high button and a
        // flag at the matching y, and tapping the flag checks its button.
        MiscView.placeview(rg,new MiscRect(Misc.givesize(80),y+Misc.givesize(50),Misc.givesize(50),Misc.givesize(300)));
        flview.addView(rg);
        if(GPX.gpx.pref.haslng("fr")){
            y +=Misc.givesize(60);
            RadioButton tv = new RadioButton(activity);
            tv.setId(R.id.lng_fr);
            RadioGroup.LayoutParams rbp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbp.height = Misc.givesize(60);
            tv.setLayoutParams(rbp);
            rg.addView(tv);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(170),y,Misc.givesize(60),Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.flag_fr,null));
            flview.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton)mainview.findViewById(R.id.lng_fr)).setChecked(true);
                }
            });
        }
        if(GPX.gpx.pref.haslng("en")){
            y +=Misc.givesize(60);
            RadioButton tv = new RadioButton(activity);
            tv.setId(R.id.lng_en);
            RadioGroup.LayoutParams rbp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbp.height = Misc.givesize(60);
            tv.setLayoutParams(rbp);
            rg.addView(tv);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(170),y,Misc.givesize(60),Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.flag_en,null));
            flview.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton)mainview.findViewById(R.id.lng_en)).setChecked(true);
                }
            });
        }
        if(GPX.gpx.pref.haslng("es")){
            y +=Misc.givesize(60);
            RadioButton tv = new RadioButton(activity);
            tv.setId(R.id.lng_es);
            RadioGroup.LayoutParams rbp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbp.height = Misc.givesize(60);
            tv.setLayoutParams(rbp);
            rg.addView(tv);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(170),y,Misc.givesize(60),Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.flag_es,null));
            flview.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton)mainview.findViewById(R.id.lng_es)).setChecked(true);
                }
            });
        }
        if(GPX.gpx.pref.haslng("de")){
            y +=Misc.givesize(60);
            RadioButton tv = new RadioButton(activity);
            tv.setId(R.id.lng_de);
            RadioGroup.LayoutParams rbp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbp.height = Misc.givesize(60);
            tv.setLayoutParams(rbp);
            rg.addView(tv);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(170),y,Misc.givesize(60),Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.flag_de,null));
            flview.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton)mainview.findViewById(R.id.lng_de)).setChecked(true);
                }
            });
        }
        if(GPX.gpx.pref.haslng("it")){
            y +=Misc.givesize(60);
            RadioButton tv = new RadioButton(activity);
            tv.setId(R.id.lng_it);
            RadioGroup.LayoutParams rbp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbp.height = Misc.givesize(60);
            tv.setLayoutParams(rbp);
            rg.addView(tv);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(170),y,Misc.givesize(60),Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.flag_it,null));
            flview.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RadioButton)mainview.findViewById(R.id.lng_it)).setChecked(true);
                }
            });
        }
        // init
        // The group checks only the buttons that were created, so a language the gpx lacks
        // leaves the check where it is.
        rg.check(R.id.lng_fr);
        // Later matches override earlier checks, and the comparison ignores case, so "EN" selects
        // English.
        if(Misc.language.equalsIgnoreCase("en"))
            rg.check(R.id.lng_en);
        if(Misc.language.equalsIgnoreCase("es"))
            rg.check(R.id.lng_es);
        if(Misc.language.equalsIgnoreCase("de"))
            rg.check(R.id.lng_de);
        if(Misc.language.equalsIgnoreCase("it"))
            rg.check(R.id.lng_it);
        ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(110),Misc.givesize(370),Misc.givesize(80),Misc.givesize(40)));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Misc.givesize(8));
        gd.setColor(orangeRScolor);
        iv.setBackground(gd);
        iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_valid,null));
        flview.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button is looked up by id, and languages without a button are skipped. The
                // chosen code goes into Misc.language and preferences are saved. The overlay is
                // removed and the settings popup reopens, so views already built keep their old
                // language.
                RadioButton rr = mainview.findViewById(R.id.lng_fr);
                if(rr!=null && rr.isChecked())
                    Misc.language = "fr";
                rr = mainview.findViewById(R.id.lng_en);
                if(rr!=null && rr.isChecked())
                    Misc.language = "en";
                rr = mainview.findViewById(R.id.lng_es);
                if(rr!=null && rr.isChecked())
                    Misc.language = "es";
                rr = mainview.findViewById(R.id.lng_de);
                if(rr!=null && rr.isChecked())
                    Misc.language = "de";
                rr = mainview.findViewById(R.id.lng_it);
                if(rr!=null && rr.isChecked())
                    Misc.language = "it";
                Pref.savepreferences(false);
                mainview.removeView(fl);
                popupsettings();
            }
        });

    }
    private static void endsettings(){
        // Copies the five switches into options and saves. The settings popup must be on screen,
        // because each findViewById result is used without a null check.
        Switch sw = mainview.findViewById(R.id.followgps);
        options.followgps = sw.isChecked();
        sw = mainview.findViewById(R.id.poiauto);
        options.poiauto = sw.isChecked();
        sw = mainview.findViewById(R.id.sonok);
        options.sonok = sw.isChecked();
        sw = mainview.findViewById(R.id.alertloin);
        options.alertloin = sw.isChecked();
        sw = mainview.findViewById(R.id.modeeco);
        options.modeeco = sw.isChecked();
        Pref.savepreferences(false);
    }
    public static void popupsettings(){
        // Five switches are stacked 55 apart from y 70, each initialised from options and given an
        // id that endsettings reads back.
        FrameLayout fl = MiscView.initv(new MiscRect(0,0,Misc.width,Misc.height));
        fl.setBackgroundColor(0x80000000);
        mainview.addView(fl);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        FrameLayout flview = gradientview(Misc.givesize(300),Misc.givesize(500),R.drawable.ic_settings,null);
        fl.addView(flview);
        int y = Misc.givesize(70);
        Switch sw = MiscView.initsw(new MiscRect(Misc.givesize(30),y,Misc.givesize(240),Misc.givesize(60)));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        sw.setTextColor(griscolor);
        sw.setText(Misc.activity.getResources().getText(R.string.settings_show));
        sw.setChecked(options.followgps);
        sw.setId(R.id.followgps);
        flview.addView(sw);
        y += Misc.givesize(55);
        sw = MiscView.initsw(new MiscRect(Misc.givesize(30),y,Misc.givesize(240),Misc.givesize(60)));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        sw.setTextColor(griscolor);
        sw.setText(Misc.activity.getResources().getText(R.string.settings_display));
        sw.setChecked(options.poiauto);
        sw.setId(R.id.poiauto);
        flview.addView(sw);
        y += Misc.givesize(55);
        sw = MiscView.initsw(new MiscRect(Misc.givesize(30),y,Misc.givesize(240),Misc.givesize(60)));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        sw.setTextColor(griscolor);
        sw.setText(Misc.activity.getResources().getText(R.string.settings_sound));
        sw.setChecked(options.sonok);
        sw.setId(R.id.sonok);
        flview.addView(sw);
        y += Misc.givesize(55);
        sw = MiscView.initsw(new MiscRect(Misc.givesize(30),y,Misc.givesize(240),Misc.givesize(60)));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        sw.setTextColor(griscolor);
        sw.setText(Misc.activity.getResources().getText(R.string.settings_away));
        sw.setChecked(options.alertloin);
        sw.setId(R.id.alertloin);
        flview.addView(sw);
        y += Misc.givesize(55);
        sw = MiscView.initsw(new MiscRect(Misc.givesize(30),y,Misc.givesize(240),Misc.givesize(60)));
        sw.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        sw.setTextColor(griscolor);
        sw.setText(Misc.activity.getResources().getText(R.string.settings_hide));
        sw.setChecked(options.modeeco);
        sw.setId(R.id.modeeco);
        flview.addView(sw);

        // languages
        if(GPX.gpx.pref.languages!=null) {
            // The language row sits below the fifth switch, at 70+5*55 = 345 unscaled. It shows
            // the current language's name, or a generic label for codes not listed.
            y += Misc.givesize(55);
            FrameLayout flv = MiscView.initv(new MiscRect(Misc.givesize(30), y, Misc.givesize(240), Misc.givesize(60)));
            TextView tv = MiscView.inittv(new MiscRect(0, Misc.givesize(10), Misc.givesize(240), Misc.givesize(60)));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(15));
            tv.setTextColor(griscolor);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setText("Language   >");
            if (Misc.language.equalsIgnoreCase("fr"))
                tv.setText("Fran\u00e7ais");
            if (Misc.language.equalsIgnoreCase("en"))
                tv.setText("English");
            if (Misc.language.equalsIgnoreCase("es"))
                tv.setText("Espa\u00f1ol");
            if (Misc.language.equalsIgnoreCase("de"))
                tv.setText("Deutsch");
            if (Misc.language.equalsIgnoreCase("it"))
                tv.setText("Italiano");
            flv.addView(tv);
            ImageView iv = MiscView.initiv(null, new MiscRect(Misc.givesize(240) - ((int) (40 * Misc.getdensity())), 0, (int) (40 * Misc.getdensity()), (int) (40 * Misc.getdensity())));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_language, null));
            iv.setColorFilter(vertRScolor);
            flv.addView(iv);
            flview.addView(flv);
            flv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The switches are saved before leaving, so changes survive the detour.
                    // popuplanguage reopens settings when validated.
                    endsettings();
                    mainview.removeView(fl);
                    popuplanguage();
                }
            });
        }

        // Validate saves the switches and closes the overlay. There is no cancel path, because
        // taps outside are swallowed.
        ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(110),Misc.givesize(420),Misc.givesize(80),Misc.givesize(40)));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Misc.givesize(8));
        gd.setColor(orangeRScolor);
        iv.setBackground(gd);
        iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_valid,null));
        flview.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endsettings();
                mainview.removeView(fl);
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void popupinfo(Location loc,GPX gpx){
        // When trackdistance succeeds, it fills disttrack and the memoi/memoj/memok indices of the
        // nearest track point. Otherwise both texts stay empty and the popup opens blank.
        String s = "";
        String t = "";
        if(gpx.trackdistance(loc.getLatitude(),loc.getLongitude())) {
            // Near the track (disttrack under 1000), the texts give altitude with the min and max,
            // distance done and to go, and climb at the nearest point. Farther away they give
            // distance from the start and the line's total climb.
            if(gpx.disttrack<1000){
                Segment seg = gpx.trk[gpx.memoi].seg[gpx.memoj];
                Waypoint pt = seg.wpt[gpx.memok];
                s = activity.getResources().getString(R.string.poi_alt) + " : " + String.format("%.0f m", pt.altitude) +" ("+String.format("%.0f", gpx.optim.getminalt())+"/"+String.format("%.0f",gpx.optim.getmaxalt())+")\n\n";
                // Stage data is used when distance and stage distance differ at the point or at
                // the segment end. ammax is the stage distance of the next ETAPE point from memok
                // onward, or the segment end's. With stage distance 2500 and the next ETAPE at
                // 6000, the text shows 3.500 km left in the stage.
                if (pt.distance != pt.distanceetape || seg.wpt[seg.wpt.length - 1].distance != seg.wpt[seg.wpt.length - 1].distanceetape){
                    double ammax = seg.wpt[seg.wpt.length - 1].distanceetape;
                    for(int i=gpx.memok;i<seg.wpt.length;i++) {
                        if (seg.wpt[i].typeinfo == Waypoint.ETAPE) {
                            ammax = seg.wpt[i].distanceetape;
                            break;
                        }
                    }
                    t =activity.getResources().getString(R.string.poi_dist) + " : " + String.format("%.3f", pt.distanceetape / 1000.) + " km ("+String.format("%.1f", pt.distance / 1000.)+")\n\n";
                    t+=activity.getResources().getString(R.string.poi_arr) + " : " + String.format("%.3f", (ammax - pt.distanceetape)/ 1000.) + " km ("+String.format("%.3f",(seg.distancetotale- pt.distance)/1000.)+")\n\n";
                }
                else {
                    t =activity.getResources().getString(R.string.poi_dist) + " : " + String.format("%.3f", pt.distance / 1000.) + " km\n\n";
                    t+=activity.getResources().getString(R.string.poi_arr) + " : " + String.format("%.3f", (seg.distancetotale- pt.distance)/1000.)+"km\n\n";
                }
                // Climb so far against the segment total.
                t+="D\u00e9nivel\u00e9e positive : " + String.format("%.0f / %.0f", pt.denivelee, seg.deniveleetotale) + "m";
            }
            else {
                t = activity.getResources().getString(R.string.poi_dep) + " : " + String.format("%.3f",gpx.distdepart / 1000) + "km\n\n";
                t+=activity.getResources().getString(R.string.poi_deniv) + " : " + String.format("%.0f",gpx.givelineselected().deniveleetotale)+"m";
            }
        }
        FrameLayout fl = MiscView.initv(new MiscRect(0,0,Misc.width,Misc.height));
        fl.setBackgroundColor(0x80000000);
        mainview.addView(fl);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        FrameLayout flview = gradientview(Misc.givesize(300),Misc.givesize(450),R.drawable.ic_mentions,null);
        fl.addView(flview);
        int y = Misc.givesize(70);
        TextView tv = MiscView.inittv(new MiscRect(Misc.givesize(10), y, Misc.givesize(280), Misc.givesize(100)));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(18));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.gris_fonce));
        tv.setText(s);
        flview.addView(tv);
        y += Misc.givesize(100);
        tv = MiscView.inittv(new MiscRect(Misc.givesize(10), y, Misc.givesize(280), Misc.givesize(100)));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(15));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.gris_fonce));
        tv.setText(t);
        flview.addView(tv);
        ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(110),Misc.givesize(370),Misc.givesize(80),Misc.givesize(40)));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Misc.givesize(8));
        gd.setColor(orangeRScolor);
        iv.setBackground(gd);
        iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_valid,null));
        flview.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainview.removeView(fl);
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void popupfilters(Runnable action) {
        // The selection array is created lazily with one entry per filter, each starting at item
        // 0.
        if(GPX.gpx.pref.selected==null){
            GPX.gpx.pref.selected = new int[GPX.gpx.pref.filtres.size()];
            for(int i=0;i<GPX.gpx.pref.filtres.size();i++)
                GPX.gpx.pref.selected[i]=0;
        }
        FrameLayout fl = MiscView.initv(new MiscRect(0,0,Misc.width,Misc.height));
        fl.setBackgroundColor(0x80000000);
        mainview.addView(fl);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        FrameLayout flview = gradientview(Misc.givesize(300),Misc.givesize(450),R.drawable.ic_sort,null);
        fl.addView(flview);

        int y = Misc.givesize(70);
        // Each filter row has a title, a dropdown spinner, and a small arrow icon over the
        // spinner's right end.
        for (int j = 0; j < GPX.gpx.pref.filtres.size(); j++) {
            Filtre filtre = GPX.gpx.pref.filtres.get(j);
            int dd = y +j*100;
            TextView tv = MiscView.inittv(new MiscRect(Misc.givesize(20),dd,Misc.givesize(260),100));
            tv.setText(filtre.title);
            tv.setTextSize(12);
            tv.setTextColor(Color.BLACK);
            tv.setBackgroundColor(Color.WHITE);
            flview.addView(tv);
            Spinner sp = new Spinner(activity, Spinner.MODE_DROPDOWN);
            MiscView.placeview(sp,new MiscRect(Misc.givesize(20),dd+Misc.givesize(22), Misc.givesize(260),Misc.givesize(40)));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,R.layout.spinner_list_item, filtre.items);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(Misc.givesize(8));
            gd.setColor(ContextCompat.getColor(activity,R.color.light_gray));
            sp.setBackground(gd);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            sp.setAdapter(adapter);
            // Restores the previous choice. The listener writes each change straight into
            // pref.selected, keyed by the spinner's tag, so choices apply even before validate.
            sp.setSelection(GPX.gpx.pref.selected[j]);
            sp.setTag(j);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    GPX.gpx.pref.selected[(Integer)parent.getTag()]= pos;
                }
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            flview.addView(sp);
            ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(250),dd+Misc.givesize(27),Misc.givesize(30),Misc.givesize(30)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setColorFilter(ContextCompat.getColor(activity, R.color.gris_fonce));
            iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_fb,null));
            flview.addView(iv);
        }

        ImageView iv = MiscView.initiv(null,new MiscRect(Misc.givesize(110),Misc.givesize(370),Misc.givesize(80),Misc.givesize(40)));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Misc.givesize(8));
        gd.setColor(orangeRScolor);
        iv.setBackground(gd);
        iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(Color.WHITE);
        iv.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),R.drawable.ic_valid,null));
        flview.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is removed before the action runs, because managefilters may reopen
                // the popup from inside the action.
                mainview.removeView(fl);
                action.run();
            }
        });
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void initlistdialog(Liste[] _liste){
        // Clears the screen, hiding the map, and snapshots the previous content so the fade
        // animation can run from it.
        liste = _liste;
        mainview.setBackgroundColor(Color.WHITE);
        ScreenAppear.initprevious(mainview);
        clearcontainer(false);

        // display
        if(GPX.gpx.ismenu()) {
            // Menu-type data gets the tile grid. A tile's tag indexes GPX.gpx.poi. A waypoint with
            // an immediate track and a CODE@-prefixed track launches it directly; other waypoints
            // open as a POI from the list.
            showmenu(new ParamRunnable(null) {
                @Override
                public void run() {
                    View view = (View) param;
                    GPX.gpx.nearwpt = GPX.gpx.poi[(int) view.getTag()];
                    GPX.gpx.currentwpt = GPX.gpx.nearwpt;
                    if(GPX.gpx.currentwpt.immediategpx()!=null && GPX.gpx.currentwpt.toloadgpx()!=null
                            && GPX.gpx.currentwpt.toloadgpx().startsWith("CODE@")) {
                        GPX.gpx.launchothergpx(null);
                    }
                    else
                        GPX.gpx.changestatus(GPX.STATE_POIWALKFROMLIST);
                }
            });
            ScreenAppear.doanim("fade", mainview);
            return;
        }
        // Other data gets a list above the bar whose rows come from the liste entries.
        ListView lv = MiscView.initlv(new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
        mainview.addView(lv);
        ListAdapter listeadapter = new ListAdapter(activity, liste);
        lv.setAdapter(listeadapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Waypoint w = (Waypoint) liste[position].obj;
                // With several segments, tapping a segment's first waypoint selects that line and
                // returns to the map. number counts only segments that have waypoints, in track
                // then segment order. If track 0 has two and track 1's first segment matches,
                // selectedline becomes 2.
                if (GPX.gpx.nbsegs() > 1) {
                    int number=0;
                    for (int i=0;i<GPX.gpx.trk.length;i++) {
                        if(GPX.gpx.trk[i].seg==null || GPX.gpx.trk[i].seg.length<1) continue;
                        for (int j = 0; j < GPX.gpx.trk[i].seg.length; j++) {
                            if(GPX.gpx.trk[i].seg[j].wpt==null || GPX.gpx.trk[i].seg[j].wpt.length<=0) continue;
                            if (GPX.gpx.trk[i].seg[j].wpt[0] == w) {
                                GPX.gpx.selectedline = number;
                                GPX.gpx.changestatus(GPX.STATE_WALK);
                                return;
                            }
                            number++;
                        }
                    }
                }
                // Any other entry opens as a POI reached from the list.
                GPX.gpx.nearwpt = (Waypoint) liste[position].obj; // wpt
                GPX.gpx.currentwpt = GPX.gpx.nearwpt;
                GPX.gpx.changestatus(GPX.STATE_POIWALKFROMLIST);
            }
        });
        ScreenAppear.doanim("fade", mainview);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void showrelief(float distmax,float largeur, boolean first) {
        ImageView iv;
        ScrollView sv;
        final Location localisation = MiscLocation.givelastlocation();

        // Only the first call builds the scroll and image views and hands them to profil. Later
        // calls redraw into the same views.
        if(first){
            ScreenAppear.initprevious(mainview);
            clearcontainer(false);

            sv = MiscView.initsv(new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
            sv.setId(R.id.scroll);
            mainview.addView(sv);
            iv = MiscView.initiv(null,new MiscRect(Misc.givesize(10), Misc.givesize(10), Misc.width - Misc.givesize(20), Misc.height - Misc.height / 15 - Misc.givesize(20)));
            iv.setId(R.id.relief);
            sv.addView(iv);
            profil.setscroll(sv);
            profil.setBackgroundcolor(Color_Beige);
            profil.setiv(iv);
            profil.setlh(Misc.width - Misc.givesize(20), Misc.height - Misc.height / 15 - Misc.givesize(20));
        }

        // The scale is read before show redraws, and scroll receives it together with the new
        // distance and width. Scrolling happens only when show returns true.
        float ech = profil.getcurrentscale();
        if (profil.show(distmax, GPX.gpx, localisation))
            profil.scroll(distmax, largeur, ech);
        ScreenAppear.doanim("fade", mainview);
        // Only with distmax 0 does tapping the profile open the POI under the finger. Returning
        // false leaves the touch available to other handlers, such as the scroll view.
        if (distmax == 0) {
            ImageView ivn = mainview.findViewById(R.id.relief);
            ivn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.relief) {
                        // On recupere les coordonnees du pixel touche
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Waypoint wpt = profil.getPOI(GPX.gpx, (int) event.getX(), (int) event.getY());
                            if (wpt != null) {
                                GPX.gpx.nearwpt = wpt;
                                GPX.gpx.currentwpt = GPX.gpx.nearwpt;
                                GPX.gpx.changestatus(GPX.STATE_POIWALKFROMRELIEF);
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void removebackgroundgame() {
        // Removes the game frame, shows the bar again if present, and restores the map to its
        // normal size above the bar.
        FrameLayout fl = mainview.findViewById(R.id.framerun);
        mainview.removeView(fl);
        FrameLayout flb = mainview.findViewById(R.id.bottombar);
        if(flb!=null)
           flb.setVisibility(View.VISIBLE);
        sizemap(false);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void showprogressbar() {
        // At most one spinner exists. It is found by id, and a second call returns early.
        ProgressBar pb = mainview.findViewById(R.id.progressbar);
        if(pb!=null)
            return;
        pb = new ProgressBar(activity,null,android.R.attr.progressBarStyleLarge);
        pb.setId(R.id.progressbar);
        MiscView.placeview(pb,new MiscRect(-1,-1,Misc.givesize(100),Misc.givesize(100)));
        mainview.addView(pb);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void hideprogressbar() {
        ProgressBar pb = mainview.findViewById(R.id.progressbar);
        if(pb!=null)
            mainview.removeView(pb);
    }
    // ------------------------------------------------
    // ------------------------------------------------
    public static void clearcontainer(boolean showmap) {
        // Removes every child except the one at index 0. The bar is among the removed views, so
        // its reference is cleared and createmenubar builds a fresh one next time.
        hideprogressbar();
        while(true) {
            if(mainview.getChildCount()<=1)
                break;
            mainview.removeViewAt(1);
        }
        bottombarfl=null;
        if(showmap)
            Common.showmap();
        else
            Common.hidemap();
    }
}
