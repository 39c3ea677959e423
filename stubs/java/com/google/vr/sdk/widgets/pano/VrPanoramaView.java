// Stand-in for the Google VR SDK's VrPanoramaView (the VR widgets are not served): a plain View showing the part of the
// equirectangular picture in front of a head rotation (yaw, pitch in degrees) that follows the user's drags.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class VrPanoramaView extends View {
    private static final float FOV = (float) Math.toDegrees(1.77); // horizontal field of view; vertical is 3/4 of it

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private VrPanoramaEventListener listener = new VrPanoramaEventListener();
    private Bitmap bitmap;
    private Options options;
    private float yaw, pitch, lastX, lastY;
    private boolean touchTracking = true;

    public VrPanoramaView(Context context) {
        super(context);
    }

    public void setEventListener(VrPanoramaEventListener listener) { this.listener = listener; }

    // no buttons are drawn by this stand-in
    public void setFullscreenButtonEnabled(boolean enabled) {}

    public void setInfoButtonEnabled(boolean enabled) {}

    public void setStereoModeButtonEnabled(boolean enabled) {}

    public void setTouchTrackingEnabled(boolean enabled) { touchTracking = enabled; }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        this.bitmap = bitmap;
        // options are stored but never read, so every bitmap is drawn as one mono picture.
        this.options = options;
        invalidate();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bitmap != null) listener.onLoadSuccess();
            else listener.onLoadError("no bitmap");
        });
    }

    /**
     * Here yaw and pitch change only through drags, with yaw kept in [-180, 180) and pitch in
     * [-90, 90], whereas the SDK also follows the phone's motion sensors.
     */
    public void getHeadRotation(float[] yawAndPitch) {
        yawAndPitch[0] = yaw;
        yawAndPitch[1] = pitch;
    }

    // nothing renders continuously here
    public void pauseRendering() {}

    public void shutdown() {
        bitmap = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && touchTracking && getWidth() > 0 && getHeight() > 0) {
            yaw -= (e.getX() - lastX) * FOV / getWidth();
            yaw = ((yaw + 180f) % 360f + 360f) % 360f - 180f;
            pitch = Math.max(-90f, Math.min(90f, pitch + (e.getY() - lastY) * FOV * 0.75f / getHeight()));
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        float sx = getWidth() * 360f / (FOV * w), sy = getHeight() * 180f / (FOV * 0.75f * h);
        float cx = (yaw + 180f) / 360f * w, cy = (90f - pitch) / 180f * h;
        for (int k = -1; k <= 1; k++) {
            matrix.setTranslate(k * w - cx, -cy);
            matrix.postScale(sx, sy);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
