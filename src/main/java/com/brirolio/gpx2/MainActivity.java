/*
 * Runs the app's single screen. onCreate hides the system bars, builds the shared helpers and GPX
 * objects, and checks free storage. Once MiscPermission runs its callback, it sets the layout,
 * configures Common and Carte, and starts course selection through runspecific. Location fixes
 * reach the updateUI runnable given to MiscLocation, which feeds the compass, travelled distance,
 * the walk check and GPX. Map events are forwarded to Carte, RSPro or GPX depending on GPX.status,
 * while lifecycle methods start and stop location updates, the compass and PhotoX and save
 * preferences.
 */
package com.brirolio.gpx2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.Common;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Game;
import com.brirolio.maplib.GestionParcours;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Pref;
import com.brirolio.maplib.RSPro;
import com.brirolio.maplib.Walk;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.PhotoX;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.Result;
import com.brirolio.misclib.User;
import com.brirolio.morelib.Pano360;
import com.brirolio.vuforia.ObjectTargets;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Main screen that receives the Google Maps callbacks and hands most of them to Carte. It keeps its
 * single instance and shared helpers in static fields.
 */
public class MainActivity extends AppCompatActivity  implements  OnMapReadyCallback,GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnPolylineClickListener {
/**
 * Font file names handed to Common.setfonts together with TEXTINTROSIZE, once the layout exists;
 * they run from bold to light.
 */
private static  final String[] FONTS={"Montserrat-Bold.otf","Montserrat-SemiBold.otf","Montserrat-Regular.otf","Montserrat-Light.otf"};

    private static final int TEXTINTROSIZE=48;
    public static  MainActivity activity;
    public static Misc misc;
    /**
     * Compared in onCreate with the free space of the files directory, rounded to megabytes; below
     * it an alert is shown whose action closes the app.
     */
    private static final int MINSIZEAVAIL=300;//Mo
    /**
     * Copied into GPX.generic in onCreate; when false, the permission callback also runs
     * Parcours.checkall(1). Nothing here reassigns it.
     */
    private static boolean generic=true;
    public static Pano360 pano360;
    private static GestureDetector gestureDetector;
    private static ScaleGestureDetector mScaleDetector;
    /**
     * Cumulative pinch zoom for the relief view. It starts at 1 and is multiplied by each scale
     * step, so it carries over from one gesture to the next.
     */
    private static float mScale = 1f;

    public static FrameLayout mainview;
    public static Popup popup;
    public static Result result;
   public static Photo photo;

    /**
     * appvisible is true from onResume until onPause or onStop and is passed to GPX.gpx.updateUI.
     * bottombar is never assigned here, so Common.setbottomparams gets the default 0.
     */
    private static boolean appvisible; private static int bottombar;
    /**
     * Sticky immersive flags that hide both the navigation and status bars while keeping a stable
     * layout; hideSystemUI reapplies them whenever the status bar comes back.
     */
    private static final int UI_OPTIONS =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN ; // hide status bar






    private Runnable updateUI=new Runnable() {
        @Override
        public void run() {

            // The fix is read from MiscLocation rather than passed in; before the first fix
            // nothing at all is updated.
            Location location= MiscLocation.givelastlocation();
            if(location==null)return;



            // Steps run in a fixed order: compass, travelled distance, walk check in walk state,
            // then GPX's own UI refresh.
            Carte.compass.setlocation(location);


            Carte.updatedistanceparcourue(location);


            if(GPX.status==GPX.STATE_WALK)
            {
                // The walk is followed only in status 4. The sound plays only when Walk.update
                // reports that the walker has just left the track and the alertloin option is on.
                boolean offtrack=Walk.update(GPX.gpx,location.getLatitude(),location.getLongitude());
                if(offtrack&&Common.options.alertloin)
                {
                    Misc.lanceson("ajout.mp3",true);
                }
            }

            // Runs in every status, after the walk check, so GPX sees the same location the
            // compass and distance used.
            GPX.gpx.updateUI(location,appvisible);

        }
    };
    /**
     * Given to Carte.init and run by Carte.initmap. It needs R.id.googlemap, so it can only work
     * once activity_main is set.
     */
    private Runnable initGMaps=new Runnable() {
        @Override
        public void run() {
            // The fragment goes into the layout's map container, and getMapAsync later calls
            // onMapReady on this activity.
            Carte.createMapFragment(R.id.googlemap);
            Carte.mapFragment.getMapAsync(activity);

              // mainview was set in the permission callback before Carte.init, so it is already
              // filled in here.
              Carte.mainview=mainview;



        }
    };

    private void hideSystemUI() {
        // Only hidden when the theme supplies an action bar; otherwise only the window flags are
        // applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS);
    }




















    /**
     * Loads the course directly if preferences were stamped within the last second and hold
     * exactly one name; otherwise it clears the cache and lets GestionParcours.choose supply a
     * Parcours. It is re-entered from GPX.runattheend, so each pass resets GPX.namegpx and the
     * container first.
     */
    private void runspecific()
    {
        Misc.testnewversiononplaystore("Randosmart");
        // When a course ends, the app closes if isunique finds the first saved course marked to
        // launch straight away or with a login. Otherwise removediese runs and the whole selection
        // starts again.
        GPX.runattheend=new Runnable() {
            @Override
            public void run() {
                if (GestionParcours.isunique()) {
                    Misc.closeapp();
                } else {



                    GestionParcours.removediese();
                    runspecific();

                }
            }
        };


        // Seconds since the epoch, matched against the saved preference date. Example: a date
        // stamped in the same second gives 0 and takes the shortcut, while one second later gives
        // 1 and falls through to the chooser. A stored date in the future gives a negative
        // difference and also takes the shortcut.
        int time_second=(int)(System.currentTimeMillis()/1000);

        if(time_second-Pref.get_date()<1)
        {

            JSONArray jsonArray=Pref.get_names(); String nametofind="";
            // Only an array of exactly one name counts. A null array, an empty one, several names
            // or a JSONException all leave nametofind empty.
            if(jsonArray!=null)if(jsonArray.length()==1)try {nametofind=jsonArray.getString(0);} catch (JSONException e) {}


            if(!nametofind.isEmpty())
            {

                GPX.namegpx=new ArrayList<>();
                Common.clearcontainer(false);
                // Both paths set containerall from the layout before courses are loaded or chosen.
                GestionParcours.containerall=Misc.activity.findViewById(R.id.containerall);
                GestionParcours.parcours=Parcours.loadall();
                for(int i=0;i<GestionParcours.parcours.size();i++)
                {
                    if(GestionParcours.parcours.get(i).name.equals(nametofind))
                    {
                        GPX.choosenparcours=GestionParcours.parcours.get(i);  String namegpxfound=nametofind;
                        // Strips the extension for GPX.namegpx: "tour.gpx" becomes "tour", and a
                        // name without the suffix is kept unchanged.
                        if(namegpxfound.endsWith(".gpx"))namegpxfound=namegpxfound.substring(0,namegpxfound.length()-4);
                        GPX.namegpx.add(namegpxfound);
                        // The return skips videcache and the chooser. If no saved course matches
                        // the name, the loop ends and the normal selection below runs.
                        GPX.loadgpxthread(GPX.STATE_MENUNEW);
                        return;
                    }
                }
            }
        }
        // The cache is cleared only on the chooser path, not when a named course is reopened.
        Misc.videcache(true,true);



        GPX.namegpx=new ArrayList<>();
        Common.clearcontainer(false);

        GestionParcours.containerall=Misc.activity.findViewById(R.id.containerall);



        GestionParcours.choose(new ParamRunnable(null) {
            @Override
            public void run() {

                 File file;

                // The two image files are deleted before the chosen zip course loads; if a file is
                // absent, File.delete just returns false.
                file=Misc.givefile("background.jpg");
                 file.delete();
                 file=Misc.givefile("logo.png");
                 file.delete();

                 GPX.choosenparcours= (Parcours) param;
                // The Parcours picked in the chooser arrives as the callback's param and is kept
                // in GPX.choosenparcours.
                GPX.runloadedzipparcours(GPX.choosenparcours.name);



            }
        });
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);








        hideSystemUI();
        // A cleared FULLSCREEN bit means the status bar has reappeared, for example after a swipe,
        // so the bars are hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
            }
        });










        //================================================================================
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Must be set before Misc is built, which is given this field. getMapAsync(activity) and
        // the info window views use it too.
        activity=this;



        // Later code relies on the static Misc helpers, which all depend on this instance being
        // built with the activity.
        misc=new Misc(activity);
        Misc.debug("Begin",false);
        // The phone's Wi-Fi address, whose network the games' quiz server is looked for on; none off Wi-Fi.
        int wifiip=((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        // An address of 0 means there is no Wi-Fi connection, so null is stored; otherwise the int
        // becomes dotted text.
        Misc.setwifiaddress(wifiip==0?null:Formatter.formatIpAddress(wifiip));


        //---------------------check size screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics cover the whole display, including areas under the system bars hidden by
        // UI_OPTIONS.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        Misc.initMetrics(displayMetrics);
//pour s'adapter aux différents smartphones
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
        {
            int insetlengthheight= getWindowManager().getDefaultDisplay().getCutout()!=null?getWindowManager().getDefaultDisplay().getCutout().getSafeInsetTop():0;
            // On Android 10 and later the top cutout inset is taken off the usable height.
            // Example: a height of 2400 with an inset of 80 becomes 2320; with no cutout the inset
            // is 0.
            Misc.height-=insetlengthheight;
        }


        Alert.init(this);
        // GPX.init runs before the GPX and Game instances are created, and the generic flag is set
        // before either exists.
        GPX.init(this);
        GPX.generic=generic;

        GPX.gpx=new GPX();
        GPX.game=new Game();

        photo=new Photo(activity);
        pano360=new Pano360(activity);

        // Bytes are converted to megabytes and rounded. Example: 314572800 free bytes gives 300,
        // which is not below MINSIZEAVAIL and passes.
        long memoryavail= Math.round(new File(getApplicationContext().getFilesDir().getAbsoluteFile().toString()).getFreeSpace()/(1024.0*1024.0));
        if(memoryavail<MINSIZEAVAIL)
        {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    Misc.closeapp();
                }
            },null);
            // The return skips Walk, HTTPManager, popup, result, initgame and the permission
            // callback, so only the alert is left on screen.
            return;
        }




        Walk.init(this);
        HTTPManager.init(this);

        popup=new Popup(activity);
        result=new Result(activity);


        // Sets Game.launchvuforia before the permission callback can start a course that may need
        // it.
        initgame();



        // The layout is set only inside this callback, so every findViewById and the
        // R.id.googlemap lookup in initGMaps depend on it running.
        MiscPermission.initcallback(()->{
            
            
            setContentView(R.layout.activity_main);
            //========================================================
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
//============================
            mainview=findViewById(R.id.containerall);
            // The gesture detectors are built here, with the layout, and are read by
            // dispatchTouchEvent.
            createdetector();
            Common.init(activity);
            Common.setparams(mainview,findViewById(R.id.relativemap));
            Common.setfonts(TEXTINTROSIZE,FONTS);
            Common.setbottomparams(bottombar);
            Common.setcolors(ContextCompat.getColor(this, R.color.vertRS),ContextCompat.getColor(this, R.color.blanc),ContextCompat.getColor(this, R.color.orangeRS),
                            ContextCompat.getColor(this, R.color.gris_sombre));

            MiscLocation.init(activity,updateUI);

            if(!generic)Parcours.checkall(1); //check si les parcours existent tjr

                      
            // Preferences must be loaded before runspecific, which reads Pref.get_date and
            // Pref.get_names.
            Pref.loadpreferences();

            Carte.init(activity,initGMaps);
            Carte.withfiltre=true;
            Carte.initviews(findViewById(R.id.scale),findViewById(R.id.credits),findViewById(R.id.fl_compass),findViewById(R.id.fl_menu));
            Carte.initcompass();

            Common.clearcontainer(false);

            // Runs last, once Common, the location helper and Carte are configured.
            runspecific();



        });
        
        
        // Registered callback first, then the GPS check, on every onCreate that passes the storage
        // test.
        Misc.miscpermission.checkGPS();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {



        super.onConfigurationChanged(newConfig);
        Misc.rotate();
        // After a rotation, the ending state redraws the end module and every other state redraws
        // the game.
        if(GPX.status==GPX.STATE_ENDING)GPX.gpx.endmodule();else GPX.gpx.playgame();
    }
    
    
    
    
    
    
    
    
    
    
    
    
    @Override
    public void onBackPressed(){
        // When GPX handles the back press itself, it returns true and no confirmation is shown.
        if(GPX.gpx.backarrow(false))return;

        Alert.alerte(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main7), 2, new ParamRunnable(null) {
            @Override
            public void run() {
                // The end module runs only if the confirmation alert's action is taken.
                GPX.gpx.endmodule();

            }
        },null);

    }

    @Override
     protected void onActivityResult(final int requestCode,int resultCode,final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    
    
    
    
            // Request codes 3 and 5 both go to ChooseFile with the shared Result. Any other code
            // not listed is ignored.
            switch (requestCode) {
                case 3:

                    ChooseFile.fileresultthread(result,requestCode,resultCode,intent);
                    break;
                case 5:

                    ChooseFile.fileresultthread(result,requestCode,resultCode,intent);
                    break;

        
                case  Game.REQUEST_VUFORIA://vuforia canal
                    // Only a successful scan is used: its "Vuforia_detect" extra is stored through
                    // Game.setsaisie at index 0 and the game resumes.
                    if (resultCode == RESULT_OK) {

                        Game.setsaisie(intent.getStringExtra("Vuforia_detect"),0);
                        GPX.game.goon(null);
                    }
                    break;


        
            }
    
   }
   @Override
   protected void onStart() {

       super.onStart();
       // The compass stays null until Carte.initcompass runs in the permission callback, hence the
       // check here and in the other lifecycle methods.
       if (Carte.compass != null) {
           Carte.compass.start();
       }


    }
    @Override
    protected void onResume() {
        super.onResume();
        PhotoX.resume();
        MiscLocation.startLocationUpdates();

        if (Carte.compass != null) Carte.compass.start();
        appvisible=true;
        // On returning in the POI walk state, the same status is applied again unless
        // GPX.gpx.pointdejavu is set.
        if(GPX.status==GPX.STATE_POIWALK){if(!GPX.gpx.pointdejavu){GPX.gpx.changestatus(GPX.STATE_POIWALK);}}

    }
    @Override
    protected void onPause() {
        super.onPause();
        PhotoX.pause();
        // Location updates and the compass stop while paused and restart in onResume.
        MiscLocation.stopLocationUpdates();
        if (Carte.compass != null) Carte.compass.stop();
        appvisible=false;
    }





    @Override
    protected void onStop() {
        // Preferences are saved on stop and again on destroy, each time before the superclass
        // call.
        Pref.savepreferences(true);

        super.onStop();
        PhotoX.pause();

        if (Carte.compass != null)  Carte.compass.stop();
        appvisible=false;



    }
    @Override
    protected void onDestroy() {


        Pref.savepreferences(true);

        super.onDestroy();
        PhotoX.destroy();

    }


  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {

      super.onSaveInstanceState(savedInstanceState);

  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

  }



    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
//give all permissions
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {Misc.miscpermission.denied(requestCode);return;}

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, Misc.miscpermission);

    }



    //===============DETECTE les differents touch ======================================================
    private void createdetector()
   {
       // The listener returns true from onDown, which lets the detector keep receiving the rest of
       // each gesture.
       gestureDetector = new GestureDetector(this, new GestureListener());

       mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
           @Override
           public boolean onScale(ScaleGestureDetector detector) {

               // Outside the relief state the event is consumed and the scale is left unchanged.
               if(GPX.status!=GPX.STATE_RELIEF)return true;
               mScale *= detector. getScaleFactor();
               // keep the scale between the profile's min and max
               if(mScale<Common.profil.getminscale())mScale=Common.profil.getminscale();
               // Example with a minimum of 1 and a maximum of 4: a scale of 3 times a factor of
               // 1.5 gives 4.5, which is clamped to 4.
               if(mScale>Common.profil.getmaxscale())mScale=Common.profil.getmaxscale();
                // The pinch's vertical focus is passed along with the new scale.
                Common.showrelief(mScale,detector.getFocusY(),false);
                 return true;
           }
       });
   }
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }



        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;



        }   }




    //===============END DETECTE les differents touch ======================================================


@Override
public boolean dispatchTouchEvent(MotionEvent event) {
    // The superclass dispatch always runs first so views get the touch. Outside relief the method
    // then returns false whatever the views did.
    super.dispatchTouchEvent(event);

    //MULTI TOUCH
    if(GPX.status!=GPX.STATE_RELIEF)return false;

    // In relief both detectors see every event, and the gesture detector's result is returned.
    mScaleDetector.onTouchEvent(event);

    return  gestureDetector.onTouchEvent(event);
   }
    
    


    @Override
    public void onMapReady(GoogleMap map) {

        // The map is stored before the permission check, so Carte has it even when the listeners
        // below are never attached.
        Carte.gmap = map;



        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {


            // Without either location permission, the method returns here: no listeners, no
            // Carte.ready and no info window adapter.
            return;
        }
        map.setMyLocationEnabled(true);



        //============================================
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);


        map.setOnMarkerDragListener(this);
        map.setOnMapClickListener(this);
        map.setOnPolylineClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnInfoWindowClickListener(this);

        // Carte.ready runs once all listeners are attached; onMapLoaded follows later through the
        // loaded callback.
        Carte.ready();
        map.setOnMapLoadedCallback(this);


        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {




            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default frame, with getInfoContents supplying what goes
                // inside it.
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {

                // For non-pro users null is returned, so the map shows its default title and
                // snippet contents.
                if(!User.ispro())return null;


                LinearLayout PAD=new LinearLayout(MainActivity.activity);
                PAD.setOrientation(LinearLayout.VERTICAL);

                TextView title=new TextView(MainActivity.activity);
                title.setTextColor(Color.BLACK);
                title.setTextSize(28f);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                final TextView snippet=new TextView(MainActivity.activity);
                snippet.setTextColor(Color.GRAY);





                snippet.setText(marker.getSnippet());







                snippet.setTextSize(18f);

                ImageView image=new ImageView(MainActivity.activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                  Bitmap bitmap=Misc.loadassetbitmap("ok.png");

                // If the ok.png asset cannot be loaded, the image view is still added, just empty.
                if(bitmap!=null)image.setImageBitmap(bitmap);


                PAD.addView(title);
                PAD.addView(snippet);
                PAD.addView(image);




                // Each pro info window built resets Carte.moveon and stamps Carte.startquiettime
                // with the current time.
                Carte.moveon=false;
                Carte.startquiettime=System.currentTimeMillis();








                return PAD;
            }
        });

    }


    @Override
            public void onMapLoaded() {//called one time when map loaded


        Carte.loaded();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Carte's return value is passed back to the map; true consumes the click and stops the
        // map's default marker behaviour.
        return Carte.clickmarker(marker);

    }

    @Override
    public void onPolylineClick(Polyline polyline) {

        Carte.clickline(polyline);



    }



    @Override
    public void onMapClick(LatLng latLng) {


        Carte.click(latLng);




    }

    @Override
    public void onMapLongClick(LatLng point) {
        // Long presses create a POI only in the edit state.
        if(GPX.status!=GPX.STATE_EDIT)return;
        RSPro.createPOI(point);


    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Editing needs a pro user, the edit state and a Waypoint that GPX.gpx matches to the
        // marker; if any is missing, nothing happens.
        if(!User.ispro())return;
        if(GPX.status!=GPX.STATE_EDIT)return;
        Waypoint p=GPX.gpx.whichpoint(marker);
        if(p==null)return;
        RSPro.editPOI(p);



    }


    @Override
    public void onMarkerDrag(Marker marker) {



    }

    @Override
    public void onMarkerDragEnd(Marker marker) {







    }

    @Override
    public void onMarkerDragStart(Marker marker) {



    }

    @Override
    public void onCameraMove() {


        Carte.cameramove();

    }

    @Override
    public void onCameraIdle() {



        Carte.cameraidle();
    }

    @Override
    public void onCameraMoveStarted(int reason) {

        // reason is the map's camera move reason constant, forwarded unchanged.
        Carte.camerastarted(reason);

    }



    //===============================



    private void initgame()
    {

        Game.launchvuforia=new Runnable() {
            @Override
            public void run() {

                // The prepared Game.intentvuforia is pointed at ObjectTargets and started with
                // REQUEST_VUFORIA, whose result onActivityResult handles.
                Game.intentvuforia.setClass(activity, ObjectTargets.class);
                startActivityForResult(Game.intentvuforia, Game.REQUEST_VUFORIA);
            }
        };



    }






}
