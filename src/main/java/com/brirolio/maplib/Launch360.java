/*
 * Shows a 360° panorama image or a 360° video in the game's run layout, driven by the string
 * stored through setparam and acted on by run. The parameter is "close", "clean", or a file path
 * followed by "#"-separated options, where "$P<name>" names a sequence to run over the panorama. A
 * full-size transparent overlay catches input: a click closes a video, while a touch-down on an
 * image is mapped to a pixel of a 4096x2048 equirectangular frame and looked up in the game's
 * basic zones. A hit records the zone's 1-based index through Game.setqcm and closes the panorama.
 * The static running flag lets close or closevideo run their teardown and resume the current task
 * only once per opening.
 */
package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.morelib.Pano360;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Launch360 {

    /**
     * True from the start of an opening until close or closevideo clears it; "clean" does nothing
     * while it is false.
     */
    private static boolean running = false;
    /**
     * Command for the next run: "close", "clean", or "path#option#option"; run reads it without a
     * null check on the opening branch, so it must be set first.
     */
    private static String param;

    public Launch360(){}

    public static void setparam(String par)
    {
        param = par;
    }

    /**
     * Removes the panorama view, releases Pano360 and resumes the game's current task.
     */
    private static void close()
    {
        if (!running) return;
        running = false;

        GPX.game.givecurrentflrun().fl.removeView(Pano360.getpanoview());
        Pano360.close();
        GPX.game.goon(GPX.game.currenttask);
    }

    private static void closevideo()
    {
        if (!running) return;
        running = false;

        GPX.game.givecurrentflrun().fl.removeView(Pano360.getvideoview());
        Pano360.closevideo();
        GPX.game.goon(GPX.game.currenttask);
    }

    /**
     * Maps a touch at view coordinates (x, y) to a panorama pixel from the current head rotation,
     * then records the first basic zone containing it.
     */
    private static void positionpano(final float x, final float y)
    {
        JSONArray basiczones = GPX.game.givebasiczones();
        if (basiczones == null) return;

        float[] values = new float[4];
        Pano360.getpanoview().getHeadRotation(values);
        // head rotation converted to radians
        float pitch = (- values[1]-90F)*(float)(Math.PI/180.0);
        float yaw = (- values[0]+180F)*(float)(Math.PI/180.0);
        // With phir at 0 the rotation is the identity, so longitude starts as x and latitude as y.
        float phir = 0F;
        float longitude = Misc.width/2 + (x-Misc.width/2)*(float)Math.cos(-phir) + (y - Misc.height/2) * (float)Math.sin(-phir);
        float latitude  = Misc.height/2 - (x-Misc.width/2)*(float)Math.sin(-phir)+ (y - Misc.height/2) * (float)Math.cos(-phir);
        // The view width is taken to span 1.77 radians and the height 0.75 of that; at yaw 0 and
        // the centre x, longitude is -π, and the loop below wraps it to π.
        longitude = (float)(- yaw + (longitude/Misc.width-0.5)*1.77);
        while (longitude < 0F) longitude += 2F*Math.PI;
        while (longitude > 2F*Math.PI) longitude -= 2F*Math.PI;
        // At pitch 0 and the centre y this gives π/2; the loops below bring latitude into 0..π.
        latitude = (float)(Math.abs(pitch) - (latitude/Misc.height-0.5)*1.77*0.75);
        while (latitude < 0F) latitude += 2F*Math.PI;
        while (latitude > Math.PI) latitude -= Math.PI;

        // Example: longitude π gives ii = 2048 and latitude π/2 gives jj = 1024, the centre pixel;
        // latitude π maps to row 0.
        int ii = (int)Math.floor(longitude*4096f / (2f*Math.PI)); //pano 360
        int jj = (int)Math.floor((float)(Math.PI - latitude) * 2048f / Math.PI); //pano 180

        // Stays 0 when no zone matches; otherwise it is the 1-based index of the first matching
        // zone.
        int numero = 0;
        for (int i = 0; i < basiczones.length(); i++)
        {
            try
            {
                JSONObject jobR = basiczones.getJSONObject(i);
                int rx = jobR.getInt("x");
                int ry = jobR.getInt("y");
                int rw = jobR.getInt("w");
                int rh = jobR.getInt("h");
                // Zones with zero width or height never match.
                if ((rw == 0) || (rh == 0)) continue;
                // Strict comparisons, so a pixel on a zone's border does not hit it.
                if ((rx < ii) && (rx + rw > ii) && (ry < jj) && (ry + rh > jj))
                {
                    numero = i + 1;
                    break;
                }
                // zone wrapping past the right edge of the panorama
                if (((rx + rw > 4096) && (ii > 0)))
                    if ((rx + rw - 4096 > ii) && ((ry < jj) && (ry + rh > jj)))
                    {
                        numero = i + 1;
                        break;
                    }
            } catch (JSONException e) {
            }
        }
        // A touch outside every zone leaves the panorama open.
        if (numero != 0)
        {
            Game.setqcm(numero, 0);
            close();
        }
    }

    public static void run()
    {
        FrameLayout.LayoutParams lpframepano;
        String runarg = null;

        if ((param != null) && (param.equalsIgnoreCase("close"))) close();
        else if ((param != null) && (param.equalsIgnoreCase("clean")))
        {
            if (!running) return;
            VrPanoramaView vrp = Pano360.getpanoview();
            if (vrp == null) return;
            lpframepano = new FrameLayout.LayoutParams(GameRect.adapt(GPX.game.getnormwidth()), GameRect.adapt(GPX.game.getnormheight()));
            lpframepano.setMargins(0, 0, 0, 0);
            vrp.setLayoutParams(lpframepano);
            GPX.game.fl_run.fl.addView(vrp);
            GPX.game.fl_run.setcolor(0);
        }
        else
        {
            // Set before loading, so a failed image load must reset it below.
            running = true;
            int i;
            // args[0] is the file; e.g. "pano.jpg#$Pintro" gives runarg "intro", the last "$P"
            // option wins, and other options are ignored.
            String[] args = param.split("#");
            int nbre_args = args.length;
            for (i = 1; i < nbre_args; i++)
            {
                String arg = args[i];
                if (arg.isEmpty()) continue;
                if (arg.startsWith("$"))
                {
                    arg = arg.substring(1);
                    if (arg.startsWith("P")) runarg = arg.substring(1);
                }
            }
            File fp = Misc.givefile(args[0]);
            // The case-sensitive ".mp4" suffix selects video; any other file is loaded as a
            // bitmap.
            if (args[0].endsWith(".mp4"))
            {
                if (!Pano360.initvideo(fp)) GPX.game.goon(GPX.game.currenttask);
                else
                {
                    VrVideoView vrp = Pano360.getvideoview();
                    lpframepano = new FrameLayout.LayoutParams(GameRect.adapt(GPX.game.getnormwidth()), GameRect.adapt(GPX.game.getnormheight()));
                    lpframepano.setMargins(0, 0, 0, 0);
                    vrp.setLayoutParams(lpframepano);
                    GPX.game.fl_run.fl.addView(vrp);

                    // A full-size overlay above the video; a click anywhere closes it.
                    final FrameLayout screenfl_image = new FrameLayout(GPX.activity);
                    lpframepano = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lpframepano.width = GameRect.adapt(GPX.game.getnormwidth());
                    lpframepano.height = GameRect.adapt(GPX.game.getnormheight());
                    lpframepano.setMargins(0, 0, 0, 0);
                    screenfl_image.setLayoutParams(lpframepano);
                    GPX.game.givecurrentflrun().fl.addView(screenfl_image);
                    screenfl_image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            closevideo();
                        }
                    });
                }
            }
            else
            {
                Bitmap bmp = Misc.loadbitmap(fp);
                if (!Pano360.init(bmp))
                {
                    running = false;
                    GPX.game.goon(GPX.game.currenttask);
                }
                else
                {
                    VrPanoramaView vrp = Pano360.getpanoview();
                    lpframepano = new FrameLayout.LayoutParams(GameRect.adapt(GPX.game.getnormwidth()), GameRect.adapt(GPX.game.getnormheight()));
                    lpframepano.setMargins(0, 0, 0, 0);
                    vrp.setLayoutParams(lpframepano);
                    GPX.game.fl_run.fl.addView(vrp);
                    // With a sequence given, no touch overlay is added, so taps are not mapped to
                    // zones.
                    if (runarg != null)
                    {
                        GPX.game.fl_run.setcolor(0);
                        GPX.game.runseqAR(runarg, null);
                    }
                    else
                    {
                        // A full-size overlay that turns touches into zone lookups through
                        // positionpano.
                        final FrameLayout screenfl_image = new FrameLayout(GPX.activity);
                        lpframepano = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpframepano.width = GameRect.adapt(GPX.game.getnormwidth());
                        lpframepano.height = GameRect.adapt(GPX.game.getnormheight());
                        lpframepano.setMargins(0, 0, 0, 0);
                        screenfl_image.setLayoutParams(lpframepano);
                        GPX.game.givecurrentflrun().fl.addView(screenfl_image);

                        // The touch is consumed: a zone found closes the panorama under this
                        // view. Only ACTION_DOWN triggers the zone lookup.
                        screenfl_image.setOnTouchListener(new View.OnTouchListener()
                        {
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                float[] values = new float[4];
                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                {
                                    Pano360.getpanoview().getHeadRotation(values);
                                    positionpano(event.getX(), event.getY());
                                }
                                return(true);
                            }
                        });

                        // Optional button 100x60 (scaled) placed 5 units in from the bottom-right
                        // corner; clicking records 0, meaning no zone, and closes.
                        if (Misc.existfile("suivant.png"))
                        {
                            ImageView ivsuivant = MiscView.initiv("suivant.png", new MiscRect(GameRect.adapt(GPX.game.getnormwidth()) - Misc.givesize(105), GameRect.adapt(GPX.game.getnormheight()) - Misc.givesize(65), Misc.givesize(100), Misc.givesize(60)));
                            ivsuivant.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            GPX.game.givecurrentflrun().fl.addView(ivsuivant);
                            ivsuivant.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v)
                                {
                                    Game.setqcm(0, 0);
                                    close();
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
