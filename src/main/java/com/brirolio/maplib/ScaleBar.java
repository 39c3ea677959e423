/*
 * Draws a map scale bar. It measures how many metres one inch of screen spans at the centre of the
 * view, picks a round length of 1, 2 or 5 times a power of ten, and paints a bar with end ticks
 * and a label. onDraw calls drawScaleBarPicture, which prepares the pens and calls drawXMetric,
 * and the map projection is read again on every draw.
 */
package com.brirolio.maplib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.widget.ImageView;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

// classe pour une échelle
public class ScaleBar extends ImageView {
    public GoogleMap map;
    float mXOffset = 10f;
    float mYOffset = 50f;
    int mTextSize = 12;
    float mLineWidth;
    float mXdpi, mYdpi;

    // On constructor, pass your map object (GoogleMap)
    public ScaleBar(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        mXdpi = context.getResources().getDisplayMetrics().xdpi;
        mYdpi = context.getResources().getDisplayMetrics().ydpi;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(map == null)
            return;

        canvas.save();
        drawScaleBarPicture(canvas);
        canvas.restore();
    }

    private void drawScaleBarPicture(Canvas canvas) {

        if (map.getProjection() == null)
            return;

        Paint blackPen = new Paint();
        blackPen.setColor(Color.BLACK);
        blackPen.setAntiAlias(true);
        blackPen.setStrokeWidth(mLineWidth);
        Paint textPen = new Paint();
        textPen.setColor(Color.BLACK);
        textPen.setAntiAlias(true);
        textPen.setTextSize(Misc.givesize(mTextSize));

        // Bar thickness, used directly as a rectangle size by drawXMetric.
        mLineWidth = Misc.givesize(3) / 2;

        drawXMetric(canvas, textPen, blackPen);

    }

    private void drawXMetric(Canvas canvas, Paint textPen, Paint blackPen) {
        Projection proj = map.getProjection();
        if (proj == null) return;
        // The two sample points are mXdpi pixels (one inch) apart on a horizontal line through the
        // view centre, so distance is metres per inch.
        LatLng p1 = proj.fromScreenLocation(new Point((int)(this.getWidth()/2 -mXdpi/2), this.getHeight()/2));
        LatLng p2 = proj.fromScreenLocation(new Point((int)(this.getWidth()/2 + mXdpi/2), this.getHeight()/2));
        Location l1 = new Location ("ScaleBar location p1");
        Location l2 = new Location ("ScaleBar location p2");
        l1.setLatitude(p1.latitude);
        l2.setLatitude(p2.latitude);
        l1.setLongitude(p1.longitude);
        l2.setLongitude(p2.longitude);
        float distance = l1.distanceTo(l2);
        int scalenumber = 1;
        int fixedScaledLineInPixels;
        // cherche la première longueur 1, 2 ou 5 x 10^n qui dépasse le tiers d'un pouce
        while (true) {
            fixedScaledLineInPixels = (int) (1 * scalenumber * mXdpi / distance);
            if (fixedScaledLineInPixels >= mXdpi / 3) break;
            fixedScaledLineInPixels = (int) (1 * scalenumber * mXdpi * 2 / distance);
            if (fixedScaledLineInPixels >= mXdpi / 3) {
                scalenumber *= 2;
                break;
            }
            fixedScaledLineInPixels = (int) (1 * scalenumber * mXdpi * 5 / distance);
            if (fixedScaledLineInPixels >= mXdpi / 3) {
                scalenumber *= 5;
                break;
            }
            scalenumber *= 10;
        }

        String barLegend = scaleBarLengthText(scalenumber);
        Rect bounds = new Rect();

        textPen.getTextBounds(barLegend,0, barLegend.length(), bounds );

        // dy, a fifth of the label height, lengthens the end ticks above the bar.
        float dy = (int) (bounds.height() / 5.0);
        // Centres the bar inside a span of givesize(300) pixels.
        mXOffset = (Misc.givesize(300) - fixedScaledLineInPixels) / 2;

        // Horizontal bar, then the right and left ticks rising above it, then the label centred
        // over the bar just above the ticks.
        canvas.drawRect(mXOffset, mYOffset, mXOffset + fixedScaledLineInPixels, mYOffset + mLineWidth, blackPen);
        canvas.drawRect(mXOffset + fixedScaledLineInPixels - mLineWidth, mYOffset - mLineWidth - dy, mXOffset + fixedScaledLineInPixels, mYOffset , blackPen);
        canvas.drawRect(mXOffset, mYOffset - mLineWidth - dy, mXOffset + mLineWidth, mYOffset , blackPen);
        canvas.drawText(barLegend, mXOffset + fixedScaledLineInPixels / 2 - bounds.width() / 2, mYOffset - mLineWidth - dy, textPen);
    }


    /**
     * Returns scale bar length text
     **/
    private String scaleBarLengthText(int lengthInMeters) {
        // Lengths of 1000 m or more are shown in km with integer division. Since scalenumber is
        // always 1, 2 or 5 times a power of ten, those values are whole thousands.
        if (lengthInMeters >= 1000)
            return (lengthInMeters / 1000) + " km";
        else
            return lengthInMeters + " m";
    }
}
