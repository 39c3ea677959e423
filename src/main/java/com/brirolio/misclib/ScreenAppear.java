/*
 * Plays a transition over a FrameLayout by drawing bitmap snapshots of it into overlay views and
 * moving or revealing them step by step. doanim picks the effect. Left, right and fade need an
 * earlier initprevious to have captured the old state, and they snapshot the new state themselves;
 * circle captures the current state. Each effect starts a Runnable that reschedules itself on a
 * Handler until it passes a bound, and then closeanim removes the overlays and clears both
 * snapshots. All state is static, so one transition runs at a time, and initprevious ends any
 * running one.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ScreenAppear
{
    /**
     * positionanimation is the running effect's progress, read as alpha, offset or circle radius
     * depending on the Runnable; stepanimation is its increment per step, set in doanim.
     */
    private static int positionanimation, stepanimation;
    private static Handler customhandler;
    private static ImageView animview, appearview;
    private static FrameLayout baseview;
    private static FrameLayout mainview;
    static Bitmap previousview, newview;

    /**
     * Raises the new snapshot's alpha by 45 every 10 ms: 45, 90, 135, 180, 225. The next step
     * reaches 270, so closeanim removes both overlays and the live container shows through.
     */
    private static Runnable dofade = new Runnable()
    {
        @Override
        public void run()
        {
            positionanimation += 45;
            if (positionanimation >= 255)
            {
                closeanim();
                return;
            }
            if (appearview == null)
                return;
            appearview.setImageAlpha(positionanimation);
            customhandler.postDelayed(this, 10);
        }
    };

    /**
     * Sets leftMargin = Misc.width - progress. With Misc.width 1080 and a step of 60, the margin
     * goes 1020, 960, ... 0, and the run stops once progress exceeds 1080.
     */
    private static Runnable doanimright = new Runnable()
    {
        @Override
        public void run()
        {
            positionanimation += stepanimation;
            if (positionanimation > Misc.width)
            {
                closeanim();
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) appearview.getLayoutParams();
            params.leftMargin = -positionanimation + Misc.width;
            appearview.setLayoutParams(params);
            customhandler.postDelayed(this, 10);
        }
    };

    /**
     * Mirrors the right slide: leftMargin = progress - Misc.width moves the new snapshot from
     * beyond the left edge towards 0.
     */
    private static Runnable doanimleft = new Runnable()
    {
        @Override
        public void run()
        {
            positionanimation += stepanimation;
            if (positionanimation > Misc.width)
            {
                closeanim();
                return;
            }
            if (appearview == null)
                return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) appearview.getLayoutParams();
            params.leftMargin = positionanimation - Misc.width;
            appearview.setLayoutParams(params);
            customhandler.postDelayed(this, 10);
        }
    };

    /**
     * Progress is the circle radius r. Every 20 ms this replaces animview with a fresh ImageView
     * in a 2r by 2r square centred on the container. CENTER leaves the full-size masked bitmap
     * unscaled, so the square crops its middle, where the circle lies. The run stops once r passes
     * Misc.height / 2.
     */
    private static Runnable doanimview = new Runnable()
    {
        @Override
        public void run()
        {
            positionanimation += stepanimation;
            if (positionanimation > (Misc.height / 2))
            {
                closeanim();
                return;
            }
            mainview.removeView(animview);
            animview = new ImageView(Misc.activity);
            animview.setImageBitmap(roundCornerImage(previousview, positionanimation));
            animview.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = positionanimation * 2;
            params.height = positionanimation * 2;
            params.setMargins((Misc.width / 2) - positionanimation, (Misc.height / 2) - positionanimation, 0, 0);
            animview.setLayoutParams(params);
            mainview.addView(animview);
            customhandler.postDelayed(this, 20);
        }
    };

    /**
     * Measures and lays the container out at exactly Misc.width by Misc.height from the origin,
     * then draws it into a new ARGB_8888 bitmap, so the snapshot has that size whatever the view's
     * current layout.
     */
    private static Bitmap viewinimage(FrameLayout view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(Misc.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Misc.height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, Misc.width, Misc.height);

        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(Misc.width, Misc.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Closing a running transition first removes its overlays, which would otherwise be drawn into
     * the snapshot.
     */
    public static void initprevious(FrameLayout viewg)
    {
        if (animating())
            closeanim();
        previousview = viewinimage(viewg);
    }

    public static void initnew(FrameLayout viewg)
    {
        newview = viewinimage(viewg);
    }

    /**
     * Matches type case-insensitively; null or an unknown type does nothing. Left, right and fade
     * also return silently when there is no previous snapshot, for example after a finished run
     * has cleared it.
     */
    public static void doanim(String type, FrameLayout viewg)
    {
        if (type == null)
            return;
        stepanimation = Misc.givesize(35);
        if (type.equalsIgnoreCase("circle"))
        {
            initprevious(viewg);
            circle(viewg);
            return;
        }

        if (type.equalsIgnoreCase("left"))
        {
            if (previousview == null)
                return;
            initnew(viewg);
            fromleft(viewg);
            return;
        }

        if (type.equalsIgnoreCase("right"))
        {
            if (previousview == null)
                return;
            initnew(viewg);
            fromright(viewg);
            return;
        }

        if (type.equalsIgnoreCase("fade"))
        {
            if (previousview == null)
                return;
            initnew(viewg);
            fadeinout(viewg);
            return;
        }
    }

    /**
     * Stops the running transition's steps and clears both snapshots as well as the overlays and
     * the container, so every later transition needs a fresh initprevious.
     */
    private static void closeanim()
    {
        if (customhandler != null)
            customhandler.removeCallbacksAndMessages(null);
        if (appearview != null)
            mainview.removeView(appearview);
        if (animview != null)
            mainview.removeView(animview);
        if (baseview != null)
            mainview.removeView(baseview);
        appearview = null;
        animview = null;
        baseview = null;
        mainview = null;
        previousview = null;
        newview = null;
    }

    private static boolean animating()
    {
        return appearview != null || animview != null;
    }

    private static void placeview(View view, int x)
    {
        MiscView.placeview(view, new MiscRect(x, 0, Misc.width, Misc.height));
    }

    /**
     * The old snapshot is added first, so the new one, which starts fully transparent, sits above
     * it. Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; the first step runs at once.
     */
    private static void fadeinout(FrameLayout viewg)
    {
        mainview = viewg;

        animview = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, Misc.height));
        animview.setImageBitmap(previousview);
        mainview.addView(animview);

        appearview = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, Misc.height));
        appearview.setImageBitmap(newview);
        appearview.setImageAlpha(0);
        mainview.addView(appearview);

        positionanimation = 0;
        customhandler = new Handler();
        dofade.run();
    }

    private static void fromright(FrameLayout viewg)
    {
        mainview = viewg;

        animview = new ImageView(Misc.activity);
        animview.setImageBitmap(previousview);
        placeview(animview, 0);
        mainview.addView(animview);

        appearview = new ImageView(Misc.activity);
        appearview.setImageBitmap(newview);
        placeview(appearview, Misc.width);
        mainview.addView(appearview);

        positionanimation = 0;
        customhandler = new Handler();
        doanimright.run();
    }

    public static void fromleft(FrameLayout viewg)
    {
        mainview = viewg;
        animview = new ImageView(Misc.activity);
        animview.setImageBitmap(previousview);
        placeview(animview, 0);
        mainview.addView(animview);

        appearview = new ImageView(Misc.activity);
        appearview.setImageBitmap(newview);
        placeview(appearview, -Misc.width);
        mainview.addView(appearview);

        positionanimation = 0;
        customhandler = new Handler();
        doanimleft.run();
    }

    /**
     * A black layer covers the container and animview starts empty; the first step fills it at
     * once with the smallest circle of the snapshot that doanim just took.
     */
    public static void circle(FrameLayout viewg)
    {
        mainview = viewg;

        baseview = new FrameLayout(Misc.activity);
        baseview.setBackgroundColor(Color.BLACK);
        placeview(baseview, 0);
        mainview.addView(baseview);

        animview = new ImageView(Misc.activity);
        placeview(animview, 0);
        mainview.addView(animview);

        positionanimation = 0;
        customhandler = new Handler();
        doanimview.run();
    }

    /**
     * Returns a Misc.width by Misc.height bitmap that is transparent except for a centred circle
     * of radius round holding raw's pixels. The circle is drawn opaque first, and SRC_IN then
     * keeps raw only where that destination has alpha, so only the paint's opacity matters.
     */
    private static Bitmap roundCornerImage(Bitmap raw, int round)
    {
        Bitmap result = Bitmap.createBitmap(Misc.width, Misc.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int width = Misc.width;
        int height = Misc.height;

        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#000000"));

        canvas.drawCircle(width / 2, height / 2, round, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(raw, 0, 0, paint);
        return result;
    }

}
