// Stand-in for the Google VR SDK's VrVideoView (the VR widgets are not served): a FrameLayout playing the video flat in a
// VideoView; a tap calls onClick, the end of the video onCompletion.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VrVideoView extends FrameLayout {
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final VideoView video;
    private VrVideoEventListener listener = new VrVideoEventListener();
    private Options options;
    private float downX, downY;

    public VrVideoView(Context context) {
        super(context);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // onNewFrame is never called here, unlike the SDK, which calls it for each new video
        // frame.
        video.setOnCompletionListener(mp -> listener.onCompletion());
        video.setOnErrorListener((mp, what, extra) -> {
            listener.onLoadError("media error " + what + "/" + extra);
            return true;
        });
    }

    public void setEventListener(VrVideoEventListener listener) { this.listener = listener; }

    // no buttons are drawn by this stand-in
    public void setFullscreenButtonEnabled(boolean enabled) {}

    public void setInfoButtonEnabled(boolean enabled) {}

    public void setStereoModeButtonEnabled(boolean enabled) {}

    // may be called off the main thread: the source is checked here, the player is started on the main thread
    public void loadVideo(Uri uri, Options options) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContext().getContentResolver().openInputStream(uri);
        in.close();
        this.options = options;
        // onLoadSuccess fires as soon as playback is requested, before the VideoView has prepared
        // the media, and a media error arrives later as onLoadError; the SDK reports success only
        // once the video has loaded.
        new Handler(Looper.getMainLooper()).post(() -> {
            video.setVideoURI(uri);
            video.start();
            listener.onLoadSuccess();
        });
    }

    public void loadVideoFromAsset(String assetName, Options options) throws IOException {
        File copy = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        }
        loadVideo(Uri.fromFile(copy), options);
    }

    public void pauseRendering() { video.pause(); }

    public void shutdown() { video.stopPlayback(); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            listener.onClick();
        }
        return true;
    }
}
