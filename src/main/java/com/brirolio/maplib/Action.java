/*
 * Models one step of a game scenario, read from a JSON object with Type, Text and Disp, and runs
 * it against a Game. run switches on the type to show a timed or tapped wait, a multiple-choice
 * screen, text inputs, camera, audio or step-counter capture, a panorama, a puzzle, an image scan,
 * touch zones or an external command. Most branches save the game's current task in memotask and
 * later pass it to game.goon, either directly or from a tap, timer, touch, permission callback or
 * HTTP completion. Results go back through Game.setqcm (a chosen number) and Game.setsaisie
 * (text). Views are added to the current run frame and removed before play goes on.
 */
package com.brirolio.maplib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.ScreenAppear;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    /**
     * Values of the JSON "Type" field; run handles these nine codes and only logs any other value.
     */
    static final int ACT_WAIT=0;
    static final int ACT_QCM=1;
    static final int ACT_SAISIE=2;
    static final int ACT_VIDEO=3;
    static final int ACT_PANO=4;
    static final int ACT_PUZZLE=5;
    static final int ACT_SCAN=6;
    static final int ACT_ZONE=7;
    static final int ACT_EXTERN=8;

    private Game game;
    /**
     * Task that was current when run began; every continuation from this action passes it to
     * game.goon so the game resumes at the right place.
     */
    private Task memotask;

    public int type;
    public String text;
    public List<Display> disp;
    /**
     * True while a wait is pending; gotonext acts only while it is set, so a tap and a timer that
     * both fire continue only once.
     */
    private boolean attente;
    private static View memoview;
    /**
     * View that passalasuite added to the frame, which gotonext removes when the wait ends.
     */
    private View waitview;
    /**
     * Transparent full-area view added by dispfullzone, kept so removeallzone can take it off
     * again.
     */
    private TextView fullzone;
    /**
     * Static copy of memotask that the stepcounter and recordaudio callbacks continue with; run
     * sets it just before the permission check that triggers them.
     */
    private static Task uniquememotask;

    /**
     * Permission callback for the PEDO command: starts the step counter, then continues the game.
     */
    private Runnable stepcounter=new Runnable() {
        @Override
        public void run() {
            Misc.startpedo();
            game.goon(uniquememotask);
        }
    };
    /**
     * Permission callback for the AUDIO command: records into the file named by the current input
     * text, then continues without waiting for the recording to end.
     */
    private Runnable recordaudio=new Runnable() {
        @Override
        public void run() {
            Misc.recordfile(Game.getsaisie());
            game.goon(uniquememotask);
        }
    };

    /**
     * Camera permission callback. If the action text is "video" in any case, it records a movie;
     * otherwise it takes a photo. The current input text names the output file, with "#movie.mp4"
     * or "#photo.jpg" used when it is null or empty. Each capture's completion callback continues
     * with memotask.
     */
    private Runnable takephoto=new Runnable() {
        @Override
        public void run() {
            ImageView iv;
            ImageView snap;
            ImageView cont;
            ImageView will_delete;
            ImageView image_backwr=null;
            String filephoto;
            File imagefile=null;
            String text;

            iv=new ImageView(GPX.activity);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // This local shadows the field, so the action's own text is read through
            // Action.this.text below.
            text=Game.getsaisie();
            if(Action.this.text!=null && Action.this.text.equalsIgnoreCase("video")) {
                iv.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_video,null));
                snap=new ImageView(GPX.activity);
                snap.setScaleType(ImageView.ScaleType.FIT_CENTER);
                snap.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_run,null));
                if(text==null || text.isEmpty()) filephoto="#movie.mp4"; else filephoto=text;
                Photo.takemovie(GPX.activity,GameRect.adapt(Action.this.game.getnormwidth()),GameRect.adapt(Action.this.game.getnormheight()),iv, snap, Game.fl_run.fl,filephoto,new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Action.this.game.goon(Action.this.memotask);
                    }
                });
                return;
            } else {
                iv.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_snapshot,null));
                snap=new ImageView(GPX.activity);
                snap.setScaleType(ImageView.ScaleType.FIT_CENTER);
                snap.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_screen,null));
                cont=new ImageView(GPX.activity);
                cont.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cont.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_checked,null));
                will_delete=new ImageView(GPX.activity);
                will_delete.setScaleType(ImageView.ScaleType.FIT_CENTER);
                will_delete.setImageDrawable(GPX.activity.getResources().getDrawable(R.drawable.btn_delete,null));

                if(text==null || text.isEmpty()) filephoto="#photo.jpg"; else filephoto=text;

                // In photo mode, a non-empty action text is taken as an image file name. The image
                // is loaded into a full-screen view, and that view and the file go to takepicture
                // with the preview switched to CENTER_CROP.
                if(Action.this.text!=null && !Action.this.text.isEmpty()) {
                    image_backwr=MiscView.initiv(null,null);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imagefile=Misc.givefile(Action.this.text);
                    Bitmap imagebitmap=Misc.loadbitmap(imagefile);
                    // If the image cannot be loaded, the view stays empty but is still passed on.
                    if(imagebitmap!=null) image_backwr.setImageBitmap(imagebitmap);
                    MiscView.placeview(image_backwr,new MiscRect(0,0,Misc.width,Misc.height));
                }

                Photo.takepicture(GPX.activity,GameRect.adapt(Action.this.game.getnormwidth()),GameRect.adapt(Action.this.game.getnormheight()),iv, snap, cont, will_delete,image_backwr, imagefile, Game.fl_run.fl,filephoto,new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Action.this.game.goon(Action.this.memotask);
                    }
                });

                return;
            }
        }
    };

    /**
     * Camera permission callback for scans. Variables are substituted into the text, and the part
     * before the first '#' plus ".xml" is the file to check. If that file is missing but exists
     * under pref.filesdir, the whole database string gets that directory prefix. Example:
     * "cards#x" checks "cards.xml"; if only filesdir/cards.xml exists, the database becomes
     * filesdir + "/cards#x". The intent covers the full screen from 0,0.
     */
    private Runnable govuforia=new Runnable() {
        @Override
        public void run() {
            String database=Action.this.game.changevar(text);
            String checkdata=database.split("#")[0]+".xml";
            String finaldata;
            if(!Misc.givefile(checkdata).exists() && GPX.gpx.pref.filesdir!=null && Misc.givefile(GPX.gpx.pref.filesdir+"/"+checkdata).exists()) finaldata=GPX.gpx.pref.filesdir+"/"+database; else finaldata=database;
            Game.intentvuforia=new Intent();
            Game.intentvuforia.putExtra("database",finaldata);
            Game.intentvuforia.putExtra("x",0);
            Game.intentvuforia.putExtra("y",0);
            Game.intentvuforia.putExtra("l",Misc.width);
            Game.intentvuforia.putExtra("h",Misc.height);
            Game.launchvuforia.run();
        }
    };

    /**
     * Shared reset for both constructors: no text and no displays, with the type set to ACT_WAIT
     * until JSON says otherwise.
     */
    private void init(Game g) {
        game=g;

        type=ACT_WAIT;
        text=null;
        disp=null;
        fullzone=null;
    }

    public Action(Game g) {
        init(g);
    }

    /**
     * Type is read first. If it is missing, the caught JSONException leaves the defaults. A
     * failure inside the Disp array keeps the Display objects built up to that point, and a null
     * object leaves an empty wait action.
     */
    public Action(Game g, JSONObject jobj) {
        init(g);

        if(jobj==null) return;
        try {
            type=jobj.getInt("Type");
            if(jobj.has("Text")) text=jobj.getString("Text");
            if(jobj.has("Disp")) {
                JSONArray d=jobj.getJSONArray("Disp");
                disp=new ArrayList<>();
                for(int i=0; i<d.length(); i++) disp.add(new Display(game,d.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Ends a wait set up by passalasuite or by the V wait option. The attente check makes repeated
     * calls harmless after the first one.
     */
    public void gotonext() {
        if(!attente) return;
        attente=false;
        Game.givecurrentflrun().fl.removeView(waitview);
        game.goon(memotask);
    }

    /**
     * For each input field, this hides the keyboard and reads the text. It applies the options
     * found in the field's tag, which holds the action text: #U uppercases, #L lowercases, #B
     * removes spaces. The trimmed result is stored at the field's index. Example: tag "#U#B" and
     * input " a b " give "AB". Because #L is applied after #U, it wins when both are present. The
     * game continues once, after all fields are stored.
     */
    private void answerinput() {
        InputMethodManager imm=(InputMethodManager)GPX.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for(int i=0; i<memoet.length; i++) {
            imm.hideSoftInputFromWindow(memoet[i].getWindowToken(), 0);
            String aff;
            aff=(String)memoet[i].getTag();
            String saisie=memoet[i].getText().toString();
            if(aff!=null) {
                if(aff.contains("#U")) saisie=saisie.toUpperCase();
                if(aff.contains("#L")) saisie=saisie.toLowerCase();
                if(aff.contains("#B")) saisie=saisie.replace(" ","");
            }
            Game.setsaisie(saisie.trim(),i);
            Game.givecurrentflrun().fl.removeView(memoet[i]);
        }
        game.goon(memotask);
    }

    private static int PUZZLEWIDTH;
    private static int PUZZLEHEIGHT;
    private static int hpuzzle;
    private static int lpuzzle;
    /**
     * Static, so answerinput reads the fields from the last input action that ran, not from this
     * instance.
     */
    private static EditText memoet[];
    private static ImageView ivp[];
    private static int index[];

    /**
     * Waits for the player. With icon set, it shows a run button 50 units square, placed 60 units
     * in from the bottom-right corner; otherwise it uses an invisible frame over the whole game
     * area. For temps: 0 waits for a tap only; a positive value accepts a tap or continues after
     * that many ms; a negative value ignores taps and continues after -temps ms.
     */
    private void passalasuite(boolean icon,final int temps, Game g) {
        View view;

        if(icon) {
            ImageView iv;
            FrameLayout.LayoutParams params;
            params=new FrameLayout.LayoutParams(Misc.givesize(50),Misc.givesize(50));
            iv=new ImageView(GPX.activity);
            iv.setImageDrawable(ResourcesCompat.getDrawable(Misc.activity.getResources(),R.drawable.btn_run,null));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            params.setMargins(GameRect.adapt(Game.givecurrentflrun().grect.largeur())-Misc.givesize(60),GameRect.adapt(Game.givecurrentflrun().grect.hauteur())-Misc.givesize(60),0,0);
            iv.setLayoutParams(params);
            view=iv;
        } else {
            FrameLayout.LayoutParams param;
            FrameLayout frame;
            frame=new FrameLayout(GPX.activity);
            param=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            param.width=GameRect.adapt(g.getnormwidth());
            param.height=GameRect.adapt(g.getnormheight());
            param.setMargins(0,0,0,0);
            frame.setLayoutParams(param);
            view=frame;
        }
        waitview=view;
        Game.givecurrentflrun().fl.addView(view);
        // A negative time installs no click listener, so only the timer can end the wait.
        if(temps>=0) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotonext();
            }
        });
        attente=true;
        // Example: 3000 continues after 3 s unless tapped first; gotonext's guard stops the second
        // trigger.
        if(temps>0) {
            Handler handler=new Handler();
            handler.postDelayed(this::gotonext,temps);
        }
        if(temps<0) {
            Handler handler=new Handler();
            handler.postDelayed(this::gotonext,-temps);
        }
    }

    /**
     * Renders the Display as a text view at the given vertical value, through its displaytv
     * method.
     */
    private TextView disptext(Display dis, int posy) {
        return (TextView)dis.displaytv(posy,false);
    }

    /**
     * Clears the Display's text and makes its background transparent before rendering, so the zone
     * is an invisible hit area. The change stays on the Display object.
     */
    private TextView dispzone(Display dis) {
        dis.text0="";
        dis.gametext.backcolor=Color.TRANSPARENT;
        return (TextView)dis.displaytv(0,false);
    }

    /**
     * Adds a transparent view the size of the game area at index 0, below the views added after
     * it. Its empty click listener makes taps outside the option views land here and do nothing.
     */
    private void dispfullzone(Game g) {
        FrameLayout.LayoutParams param;

        fullzone=new TextView(GPX.activity);
        fullzone.setText("");
        fullzone.setBackgroundColor(Color.TRANSPARENT);

        param=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        param.width=GameRect.adapt(g.getnormwidth());
        param.height=GameRect.adapt(g.getnormheight());
        param.setMargins(0,0,0,0);
        fullzone.setLayoutParams(param);

        Game.givecurrentflrun().fl.addView(fullzone,0);
        fullzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Removes the full-area view and every zone view recorded in a Display's memoview, starting at
     * index 1; index 0 is the question or title display and is left alone.
     */
    private void removeallzone(Game g) {
        if(fullzone!=null) {
            Game.givecurrentflrun().fl.removeView(fullzone);
            fullzone=null;
        }
        if(disp==null) return;
        for(int i=1; i<disp.size(); i++) {
            if(disp.get(i).memoview!=null) {
                Game.givecurrentflrun().fl.removeView(disp.get(i).memoview);
                disp.get(i).memoview=null;
            }
        }
    }

    /**
     * Runs on the UI thread when a GET or POST finishes. It reads the response saved in
     * "#temp.txt", deletes the file and stores the text as input 0, or an empty string if nothing
     * could be read, then continues.
     */
    private void rhttpcommand(Game g) {
        Misc.closeprogressdialog();
        String resultat=Misc.lirefichierexterne(Misc.givefile("#temp.txt"));
        Misc.givefile("#temp.txt").delete();
        Game.setsaisie("",0);
        if(resultat!=null) Game.setsaisie(resultat,0);
        g.goon(memotask);
    }

    /**
     * Completion of uploadfile: closes the progress dialog, deletes the response file and
     * continues.
     */
    private void ruploadfiledirect(Game g) {
        Misc.closeprogressdialog();
        Misc.givefile("#temp.txt").delete();
        g.goon(memotask);
    }

    /**
     * Shrinks large photos before upload. If both sides divided by 3 exceed 900, the file is
     * rewritten at a third of its size as JPEG quality 95. The halving test then runs on the
     * possibly reduced bitmap. Example: 6000x4000 becomes 2000x1333, then stops because 666 is not
     * above 900; 3000x2000 skips the first test and becomes 1500x1000. Files that do not load as
     * bitmaps are left unchanged.
     */
    private void resizebeforezip(String filesource) {
        FileOutputStream os;
        File f=Misc.givefile(filesource);
        if(f==null) return;
        Bitmap bm=Misc.loadbitmap(f);
        if(bm==null) return;
        if(bm.getHeight()/3>900 && bm.getWidth()/3>900) {
            f.delete();
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
            try {
                os=new FileOutputStream(f);
                bm=Bitmap.createScaledBitmap(bm,bm.getWidth()/3,bm.getHeight()/3,false);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.close();
            } catch (IOException e) {
            }
        }
        if(bm.getHeight()/2>900 && bm.getWidth()/2>900) {
            f.delete();
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
            try {
                os=new FileOutputStream(f);
                bm=Bitmap.createScaledBitmap(bm,bm.getWidth()/2,bm.getHeight()/2,false);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Uploads a file after resizing it: the whole file is Base64-encoded without line breaks into
     * a JSON body whose fields give the remote name, item 0, ending "true" and the data. A
     * progress dialog stays open until ruploadfiledirect closes it.
     */
    private void uploadfile(final Game g, String path, String saveas) {
        JSONObject jo=new JSONObject();
        String encodedfile;
        resizebeforezip(path);
        try {
            jo.put("file",saveas);
            jo.put("item",0);
            jo.put("ending","true");
            encodedfile= Base64.encodeToString(Misc.lirefichierbinaire(Misc.givefile(path)) , Base64.NO_WRAP);
            jo.put("text",encodedfile);
            encodedfile=null;
        } catch (JSONException e) {
        }
        Misc.openprogressdialog("Chargement...");
        HTTPManager.newcommand(false,"https://api.example/uploadfiledirect","#temp.txt","POST",jo.toString(),false,0, new ParamRunnable(null) {
            @Override
            public void run() {
                if(param!=null) ((HTTPCommand)param).set_free();
                // The completion is posted to the UI thread because ruploadfiledirect closes a
                // dialog and continues the game.
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ruploadfiledirect(g);
                    }
                });
            }
        });
    }

    public void run(final Game g) {
        ImageView iv;
        // Saved first because every continuation below, including the delayed ones, resumes from
        // this task.
        memotask=g.currenttask;
        switch(type) {
            case ACT_WAIT:
                // Empty text waits for a tap. Text without '#' is a number of seconds, ended by a
                // tap or the timer ("2.5" gives 2500 ms). With '#', the parts are scanned in order
                // and the first V, F or D part decides. For example, "#D3" splits into "" and "D3"
                // and continues after 3 s with taps ignored.
                if((text==null) || text.isEmpty()) passalasuite(false,0,g); else if(text.contains("#")) {
                    String part[];
                    int j;
                    part=text.split("#");
                    for(j=0; j<part.length; j++) {
                        if(part[j].startsWith("V")) {
                            // V waits with no view and no timer; the action is stored in
                            // Game.aftervideo and attente is set so a later gotonext call
                            // continues.
                            Game.aftervideo=this;
                            attente=true;
                            return;
                        }
                        if(part[j].startsWith("F")) {
                            // F<seconds> delays the start of the tap wait. Until then, taps on the
                            // run frame hit an empty listener.
                            final int temps=(int)(1000*Double.valueOf(part[j].substring(1)));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    passalasuite(false,0,g);
                                }
                            },temps);
                            Game.fl_run.fl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            return;
                        }
                        if(part[j].startsWith("D")) {
                            passalasuite(false,-((int)(1000*Double.valueOf(part[j].substring(1)))),g);
                            return;
                        }
                    }
                } else passalasuite(false,(int)(1000*Double.valueOf(text)),g);
                break;
            // Multiple choice: disp 0 is the question at 300, and disps 1 to 4 are options at 240,
            // 180, 120 and 60. Tapping option k stores k as the choice, removes the zones and
            // continues. Displays after the fifth are not shown.
            case ACT_QCM:

                dispfullzone(g);
                if(disp!=null && disp.size()>0) {
                    TextView text=disptext(disp.get(0),300);
                    Game.givecurrentflrun().fl.addView(text);
                }
                if(disp!=null && disp.size()>1) {
                    TextView text=disptext(disp.get(1),240);
                    Game.givecurrentflrun().fl.addView(text);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm(1,0);
                            removeallzone(g);
                            g.goon(memotask);
                        }
                    });
                }
                if(disp!=null && disp.size()>2) {
                    TextView text=disptext(disp.get(2),180);
                    Game.givecurrentflrun().fl.addView(text);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm(2,0);
                            removeallzone(g);
                            g.goon(memotask);
                        }
                    });
                }
                if(disp!=null && disp.size()>3) {
                    TextView text=disptext(disp.get(3),120);
                    Game.givecurrentflrun().fl.addView(text);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm(3,0);
                            removeallzone(g);
                            g.goon(memotask);
                        }
                    });
                }
                if(disp!=null && disp.size()>4) {
                    TextView text=disptext(disp.get(4),60);
                    Game.givecurrentflrun().fl.addView(text);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm(4,0);
                            removeallzone(g);
                            g.goon(memotask);
                        }
                    });
                }
                break;
            // Text options #IN<n> set the number of input fields (default 1) and #NB<n> the number
            // of tap zones (default 0). Example: "#IN2#NB3" gives 2 fields from disp 0 and 1 and
            // zones from disp 2 to 4, so disp needs nbes+nbzo entries.
            case ACT_SAISIE:
                int nbes,nbzo;
                if(text!=null) {
                    String part[]=text.split("#");
                    nbes=1;
                    nbzo=0;
                    for(int j=0; j<part.length; j++) {
                        if(part[j].startsWith("IN")) nbes=Integer.valueOf(part[j].substring(2));
                        if(part[j].startsWith("NB")) nbzo=Integer.valueOf(part[j].substring(2));
                    }
                } else {
                    nbes=1;
                    nbzo=0;
                }

                if(disp!=null && disp.size()>0) {
                    memoet=new EditText[nbes];
                    for(int i=0; i<nbes; i++) {
                        memoet[i]=disp.get(i).displayet();
                        Game.givecurrentflrun().fl.addView(memoet[i]);
                        // The whole action text is kept as the tag so answerinput can find #U, #L
                        // and #B.
                        memoet[i].setTag(text);

                        // With #U, an AllCaps filter is appended to the existing filters so
                        // letters show in uppercase while typing, not only after answerinput.
                        if(text!=null && text.contains("#U")) {
                            InputFilter[] currentfilter=memoet[i].getFilters();
                            InputFilter[] newfilters=new InputFilter[currentfilter.length+1];
                            System.arraycopy(currentfilter,0,newfilters,0,currentfilter.length);
                            newfilters[currentfilter.length]=new InputFilter.AllCaps();
                            memoet[i].setFilters(newfilters);
                        }

                        // The keyboard's Done key submits only with a single field or with no
                        // zones; otherwise a zone tap submits.
                        if(nbes==1 || nbzo==0) memoet[i].setOnEditorActionListener(new TextView.OnEditorActionListener(){
                            @Override
                            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                                if(actionId== EditorInfo.IME_ACTION_DONE) {
                                    answerinput();
                                    return true;
                                }
                                return false;
                            }
                        });

                        if(i==0) {
                            memoet[0].requestFocus();
                            InputMethodManager imm=(InputMethodManager)Misc.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(memoet[0], InputMethodManager.SHOW_FORCED);
                        }
                    }
                    TextView text;
                    if(nbzo>0) {
                        for(int i=nbes; i<nbes+nbzo; i++) {
                            text=dispzone(disp.get(i));
                            Game.givecurrentflrun().fl.addView(text);
                            // Zones are numbered from 1. The tapped number is stored as the choice
                            // before answerinput saves the texts and continues.
                            text.setTag(i-nbes+1);
                            text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Game.setqcm((int)v.getTag(),0);
                                    answerinput();
                                }
                            });
                        }
                    }
                    // With one field and no zones, a validate icon is placed inside the field's
                    // right end: half the field's height wide and as tall as the field. Example:
                    // top 100, bottom 140, right 500 gives an icon at 480,100 sized 20x40 before
                    // adaptation.
                    if(nbes==1 && nbzo==0) {
                        iv=MiscView.initiv(null,null);
                        int haut=disp.get(0).gamerect.bottom-disp.get(0).gamerect.top;
                        MiscView.placeview(iv,new MiscRect(GameRect.adapt(disp.get(0).gamerect.right-haut/2),GameRect.adapt(disp.get(0).gamerect.top),GameRect.adapt(haut/2),GameRect.adapt(haut)));
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iv.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.ic_valid));
                        Game.givecurrentflrun().fl.addView(iv);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                answerinput();
                            }
                        });
                    }
                } else {
                    // With no displays there is nothing to type into, so only the run button is
                    // shown and tapping it continues.
                    memoet=null;
                    passalasuite(true,0,g);
                }
                break;
            // The text picks the command: PEDO starts the step counter after a permission check;
            // READPEDO stores reading 0 as the choice and reading 1 as input text; STOPPEDO and
            // STOP stop at once and continue; AUDIO records after the camera permission check. Any
            // other text, including none, goes to photo or video capture.
            case ACT_VIDEO:
                if(text!=null && text.equalsIgnoreCase("PEDO")) {
                    uniquememotask=memotask;
                    MiscPermission.initcallback(stepcounter);
                    Misc.miscpermission.checkPedo();
                    return;
                } else if(text!=null && text.equalsIgnoreCase("READPEDO")) {
                    Game.setqcm((int) Misc.readpedo(0),0);
                    Game.setsaisie(""+Misc.readpedo(1),0);
                    g.goon(memotask);
                    return;
                } else if(text!=null && text.equalsIgnoreCase("STOPPEDO")) {
                    Misc.stoppedo();
                    g.goon(memotask);
                    return;
                } else if(text!=null && text.equalsIgnoreCase("AUDIO")) {
                    uniquememotask=memotask;
                    MiscPermission.initcallback(recordaudio);
                    Misc.miscpermission.checkCamera();
                    return;
                } else if(text!=null && text.equalsIgnoreCase("STOP")) {
                    Misc.endrecord();
                    g.goon(memotask);
                    return;
                } else {
                    MiscPermission.initcallback(takephoto);
                    Misc.miscpermission.checkCamera();
                }
                break;
            // Without text, the game continues at once; otherwise the text goes to Launch360 and
            // this code does not continue the game.
            case ACT_PANO:
                if(text==null) {
                    g.goon(g.currenttask);
                    return;
                }
                Launch360.setparam(text);
                Launch360.run();
                break;
            // disp 0 is the puzzle's display and, if present, disp 1's text is passed as well. The
            // Puzzle receives memotask and is left to continue the game.
            case ACT_PUZZLE:
                if(disp==null) break;
                if(disp.size()>1) {
                    new Puzzle(g,memotask,disp.get(0),disp.get(1).text0).init();
                } else if(disp!=null && disp.size()>0) {
                    new Puzzle(g,memotask,disp.get(0),null).init();
                }
                break;
            case ACT_SCAN:
                // A scan needs both a text and a launcher; otherwise the game continues at once
                // and the return skips the fade below.
                if(text!=null && Game.launchvuforia!=null) {
                    MiscPermission.initcallback(govuforia);
                    Misc.miscpermission.checkCamera();
                    break;
                }
                g.goon(memotask);
                return;
            // Zones are disp 1 onward, with disp 0 as the title. Text options: #ALL leaves out the
            // full-area catcher, #MULTI<i>,<n> makes zone i need n fingers at once, and #3D<x>,<i>
            // adds x to zone i's tag.
            case ACT_ZONE:
                if(disp==null) break;
                // A zone action without text has no options.
                if(this.text==null) this.text="";
                if(!this.text.contains("#ALL")) dispfullzone(g);
                if(disp!=null && disp.size()>0) {
                    TextView text=disptext(disp.get(0),300);
                    Game.givecurrentflrun().fl.addView(text);
                }
                for(int i=1; i<disp.size(); i++) {
                    TextView text=dispzone(disp.get(i));
                    Game.givecurrentflrun().fl.addView(text);

                    // The trailing comma keeps "#MULTI1," from matching "#MULTI12,". Example:
                    // "#MULTI2,3#ALL" gives "3#ALL" after the marker for zone 2, which is cut at
                    // '#' to 3. A value that does not parse leaves 1.
                    String listeval="#MULTI"+i+",";
                    if(this.text.contains(listeval)) {
                        int nbmax,pos;
                        String s;
                        final MultiTouch tz=new MultiTouch();
                        pos=this.text.indexOf(listeval);
                        s=this.text.substring(pos+listeval.length());
                        pos=s.indexOf('#');
                        if(pos>0) s=s.substring(0,pos);
                        nbmax=1;
                        try {
                            nbmax=Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                        }
                        tz.nbfingers=nbmax;
                        tz.nbtouch=0;
                        tz.numzone=i;
                        // Tracks pointer ids 0 to 9; the count of set entries is the number of
                        // fingers down on the zone.
                        tz.touching=new boolean[10];
                        tz.waitend=false;
                        text.setTag(tz);
                        text.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int act=event.getAction();
                                MultiTouch memo=(MultiTouch)v.getTag();
                                int act_red=act&MotionEvent.ACTION_MASK;
                                int nbtouch=event.getPointerCount();
                                // Only pointer ids 0 to 9 fit the touching array. Down,
                                // pointer-down and move mark each pointer in the event as
                                // touching. Pointer-up clears the lifted pointer only; any other
                                // action clears them all.
                                for (int i = 0; i<nbtouch; i++) {
                                    int id = event.getPointerId(i);
                                    if (id<10) {
                                        if (act_red==MotionEvent.ACTION_DOWN || act_red==MotionEvent.ACTION_POINTER_DOWN || act_red==MotionEvent.ACTION_MOVE)
                                            memo.touching[id] = true;
                                        else if (act_red!=MotionEvent.ACTION_POINTER_UP || i==event.getActionIndex())
                                            memo.touching[id] = false;
                                    }
                                }

                                memo.nbtouch=0;
                                for (int i = 0; i<10; i++) if (memo.touching[i]) memo.nbtouch++;
                                // Once armed, the zone is chosen when every finger has lifted. The
                                // listener is removed first so later events cannot choose it
                                // again.
                                if (memo.nbtouch==0 && memo.waitend) {
                                    v.setOnTouchListener(null);
                                    Game.setqcm(memo.numzone,0);
                                    removeallzone(g);
                                    g.goon(memotask);
                                }

                                // Arms only when the count equals the required number exactly, and
                                // plays the sound once. Example with 2: one finger gives 1, a
                                // second gives 2 and arms, and lifting both chooses the zone.
                                if (memo.nbtouch==memo.nbfingers && !memo.waitend) {
                                    Misc.lanceson("ajout.mp3",true);
                                    memo.waitend=true;
                                }
                                return true;
                            }
                        });
                    } else {
                        // Looks for a #3D<x>,<i> part whose number matches this zone, skipping the
                        // text before the first '#'. Example: "#3Dmodel,2" gives zone 2 the tag
                        // "2,model"; other zones keep their plain number.
                        String part[];
                        String val=""+i;
                        part=this.text.split("#");
                        if(part.length>1) {
                            for(int j=1; j<part.length; j++) {
                                if(part[j].startsWith("3D")) {
                                    int comma=part[j].indexOf(",");
                                    if(comma>0 && i==Integer.valueOf(part[j].substring(comma + 1))) {
                                        val=val+","+part[j].substring(2,comma);
                                        break;
                                    }
                                }
                            }
                        }

                        text.setTag(val);
                        text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the number before the comma is used as the choice; the 3D
                                // suffix is not read here.
                                String tag=(String)v.getTag();
                                int pos=tag.indexOf(",");
                                Game.setqcm(Integer.valueOf((pos>0)?tag.substring(0,pos):tag),0);
                                removeallzone(g);
                                g.goon(memotask);
                            }
                        });
                    }
                }
                // ajouter zones cliquables supplémentaires
                List<Display> other;
                // Extra zones from the game are numbered after this action's displays. Example:
                // with 4 displays, the first extra zone reports 4.
                other=g.givezones();
                if(other!=null && other.size()>0) for(int i=0; i<other.size(); i++) {
                    TextView text=dispzone(other.get(i));
                    Game.givecurrentflrun().fl.addView(text);
                    text.setTag(disp.size()+i);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int t;
                            t=(int)v.getTag();
                            Game.setqcm(t,0);
                            removeallzone(g);
                            g.goon(memotask);
                        }
                    });
                }
                break;
            // Prefixes are tested in order. FOOT@, CODE@, DERBY@ and FCT@ return on their own.
            // FCT@ HTTP and upload commands continue only when the response arrives. SEND#,
            // AFFECT#, RESET, GETADD and http texts start their work and then continue at once
            // through the goon at the end.
            case ACT_EXTERN:
                if(text==null || text.isEmpty()) {
                    g.goon(memotask);
                    return;
                }
                if(text.startsWith("FOOT@")) {
                    Common.gamemenubar(text.substring(5));
                    g.goon(memotask);
                    return;
                }
                if(text.startsWith("CODE@")) {
                    g.aftergame=text;
                    g.goon(memotask);
                    return;
                }
                if(text.startsWith("DERBY@")) {
                    // Skips the six characters of "DERBY@". INIT takes the input text as the user
                    // JSON when none is stored yet and loads it into variables; UPDATE writes the
                    // listed variables back to JSON and saves them.
                    String dervercode=text.substring(6);
                    if(dervercode.equalsIgnoreCase("INIT")) {
                        if(Game.derbyuser==null || Game.derbyuser.isEmpty()) Game.derbyuser=Game.getsaisie();
                        g.jsonstringtovars(Game.derbyuser);
                    } else if(dervercode.equalsIgnoreCase("UPDATE")) {
                        Game.derbyuser=g.varstojsonstring(new String[]{"Id","Operation","Login","Team","Pseudo","Status","Score","Param0","Param1"});
                        g.setderbyuser();
                    }
                    g.goon(memotask);
                    return;
                }
                if(text.startsWith("FCT@")) {
                    String extern=text.substring(4);
                    if(extern.startsWith("HTTPGET:")) {
                        String url=extern.substring(8);
                        url=g.changevar(url);
                        HTTPManager.newcommand(false,url,"#temp.txt","GET",null,false,0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if(param!=null) ((HTTPCommand)param).set_free();
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(g);
                                    }
                                });
                            }
                        });
                    } else if(extern.startsWith("HTTPPOST:")) {
                        // Format is HTTPPOST:url,body, with variables substituted in both. Only
                        // the first two comma-separated pieces are used.
                        String part[]=extern.substring(9).split(",");
                        String url=part[0];
                        url=g.changevar(url);
                        HTTPManager.newcommand(false,url,"#temp.txt","POST",g.changevar(part[1]),false,0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if(param!=null) ((HTTPCommand)param).set_free();
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(g);
                                    }
                                });
                            }
                        });
                    } else if(extern.startsWith("UPLOADFILE:")) {
                        // Format is UPLOADFILE:path,saveas, with variables substituted in both.
                        String part[]=extern.substring(11).split(",");
                        uploadfile(g,g.changevar(part[0]),g.changevar(part[1]));
                    } else g.goon(memotask);
                    return;
                }
                // Sends one variable's value, URI-encoded, with the course property and the game
                // file name without its last four characters (for example "walk.gpx" gives
                // "walk"). The response file is deleted without being read.
                if(text.startsWith("SEND#")) {
                    String headurl,url;
                    String var;
                    headurl="https://survey.example/";
                    var=text.substring(5);
                    url=headurl+"surveyinsertkb.php"
                            +"?prop="+GPX.choosenparcours.prop
                            +"&game="+GPX.gpx.filename.substring(0,GPX.gpx.filename.length()-4)
                            +"&var="+var
                            +"&value="+Uri.encode(g.givevarvalue(var));
                    Game.httpmanager.newcommand(false,url,"#tmp.txt","GET",null,false,0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if(param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                if(text.startsWith("AFFECT#")) {
                    String headurl,url;
                    String var;
                    headurl="https://survey.example/";
                    var=text.substring(7);
                    url=headurl+"surveychange.php"
                            +"?prop="+GPX.choosenparcours.prop
                            +"&game="+GPX.gpx.filename.substring(0,GPX.gpx.filename.length()-4)
                            +"&var="+var
                            +"&value="+Uri.encode(g.givevarvalue(var));
                    Game.httpmanager.newcommand(false,url,"#tmp.txt","GET",null,false,0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if(param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                if(text.startsWith("RESET")) {
                    String headurl,url;
                    headurl="https://survey.example/";
                    url=headurl+"surveydelete.php"
                            +"?prop="+GPX.choosenparcours.prop
                            +"&game="+GPX.gpx.filename.substring(0,GPX.gpx.filename.length()-4);
                    Game.httpmanager.newcommand(false,url,"#tmp.txt","GET",null,false,0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if(param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                // Fetches a JSON array of Var/Value objects into "#tmp.txt", deletes the file
                // after reading it, and assigns each entry. Entries lacking Var or Value are
                // skipped, and an empty or unreadable array changes nothing.
                if(text.startsWith("GETADD")) {
                    String headurl,url;
                    headurl="https://survey.example/";
                    url=headurl+"surveylist.php"
                            +"?prop="+GPX.choosenparcours.prop
                            +"&game="+GPX.gpx.filename.substring(0,GPX.gpx.filename.length()-4);
                    Game.httpmanager.newcommand(false,url,"#tmp.txt","GET",null,false,0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if(param!=null) ((HTTPCommand)param).set_free();
                            JSONArray test=Misc.lirejsontab("#tmp.txt");
                            String v,val;
                            JSONObject jo;
                            Misc.givefile("#tmp.txt").delete();
                            if(test==null || test.length()<=0) return;
                            for(int i=0; i<test.length(); i++) {
                                jo=test.optJSONObject(i);
                                if(jo==null) continue;
                                if(!jo.has("Var") || !jo.has("Value")) continue;
                                v=jo.optString("Var");
                                val=jo.optString("Value");
                                boolean existe=false;
                                // The first occurrence of a Var is assigned with mode 0. Later
                                // entries with the same Var use VAR_ADD.
                                for(int j=0; j<i; j++) {
                                    // Earlier entries are compared by Var even if they were
                                    // skipped for lacking a Value.
                                    jo=test.optJSONObject(j);
                                    if(jo.optString("Var").compareTo(v)==0) {
                                        existe=true;
                                        break;
                                    }
                                }
                                if(existe) g.affectvar(v,Update.VAR_ADD,val); else g.affectvar(v,0,val);
                            }
                        }
                    });
                }
                // Opens the whole text as a link in the device's browser app.
                if(text.startsWith("http")) {
                    Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    intent.setData(Uri.parse(text));
                    Misc.activity.startActivity(intent);
                }
                // Also reached by texts that match no prefix, so unknown external commands
                // continue.
                g.goon(memotask);
                break;
            default:
                Log.d("Error action","Type "+type);
                break;
        }
        // Fades in the run frame unless this was a scan, panorama or puzzle. The flag is cleared
        // after every action so the fade applies to one action only.
        if(type!=ACT_SCAN && type!=ACT_PANO && type!=ACT_PUZZLE && Game.fadeinout) ScreenAppear.doanim("fade",Game.fl_run.fl);
        Game.fadeinout=false;
    }
}
