/*
 * Manages one Google VR panorama view and one VR video view in static fields, both built with the
 * Activity passed to the constructor, which must therefore run before init or initvideo. init
 * loads a bitmap as a mono panorama, and its listener records the outcome in loadImageSuccessful.
 * initvideowithuri creates the video view and loads the file on an AsyncTask. Callers fetch the
 * views with the getters to place them, and close or closevideo pause and shut them down.
 */
package com.brirolio.morelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.IOException;

public class Pano360
{
    private static Activity activity;
    private static Uri fileUri;
    private static VrVideoView videoWidgetView;
    /**
     * One options object is reused across calls; initvideowithuri overwrites its format and type
     * each time.
     */
    private static VrVideoView.Options videoOptions = new VrVideoView.Options();
    private static VideoLoaderTask backgroundVideoLoaderTask;

    static private VrPanoramaView panoWidgetView;
    private static VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();

    /**
     * Only the panorama listener writes this, so it keeps its previous value, false at first,
     * until a load succeeds or fails.
     */
    public static boolean loadImageSuccessful;

    public Pano360(Activity activity)
    {
        Pano360.activity = activity;
    }

    public static VrPanoramaView getpanoview()
    {
        return panoWidgetView;
    }

    public static VrVideoView getvideoview()
    {
        return videoWidgetView;
    }

    public static boolean initvideo(File file)
    {
        fileUri = Uri.fromFile(file);
        return initvideowithuri(fileUri);
    }

    /**
     * Loading runs in the background, so true means only that the load was started, not that the
     * video loaded.
     */
    public static boolean initvideowithuri(Uri fileUri)
    {
        Pano360.fileUri = fileUri;

        videoWidgetView = new VrVideoView(activity);
        videoWidgetView.setEventListener(new VideoActivityEventListener());

        videoWidgetView.setFullscreenButtonEnabled(false);
        videoWidgetView.setInfoButtonEnabled(false);
        videoWidgetView.setStereoModeButtonEnabled(false);

        videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
        backgroundVideoLoaderTask = new VideoLoaderTask();
        backgroundVideoLoaderTask.execute(new Pair<>(Pano360.fileUri, videoOptions));

        return true;
    }

    /**
     * Cancels the loader, so that it no longer reaches the view, then pauses and shuts down the
     * view. Nulling it makes repeated calls no-ops.
     */
    public static void closevideo()
    {
        if (videoWidgetView == null)
            return;
        backgroundVideoLoaderTask.cancel(true);
        videoWidgetView.pauseRendering();
        videoWidgetView.shutdown();
        videoWidgetView = null;
    }

    /**
     * Returns false only for a null bitmap; the load itself reports through ActivityEventListener,
     * not through this result.
     */
    public static boolean init(Bitmap bitmap)
    {
        if (bitmap == null)
            return false;
        // Initialize the VR View
        panoWidgetView = new VrPanoramaView(activity);
        panoWidgetView.setEventListener(new ActivityEventListener());

        panoWidgetView.setFullscreenButtonEnabled(false);
        panoWidgetView.setInfoButtonEnabled(false);
        panoWidgetView.setStereoModeButtonEnabled(false);

        panoWidgetView.setTouchTrackingEnabled(false);

        // Initialize the image options with MONO
        panoOptions.inputType = VrPanoramaView.Options.TYPE_MONO;

        // Load the image
        panoWidgetView.loadImageFromBitmap(bitmap, panoOptions);
        return true;
    }

    /**
     * Nulling the view makes repeated calls no-ops.
     */
    public static void close()
    {
        if (panoWidgetView == null)
            return;
        panoWidgetView.pauseRendering();
        panoWidgetView.shutdown();
        panoWidgetView = null;
    }

    /**
     * Every video event is ignored.
     */
    private static class VideoActivityEventListener extends VrVideoEventListener
    {
        @Override
        public void onLoadSuccess()
        {
        }

        @Override
        public void onLoadError(String errorMessage)
        {
        }

        @Override
        public void onClick()
        {
        }

        @Override
        public void onNewFrame()
        {
        }

        @Override
        public void onCompletion()
        {
        }
    }

    /**
     * Loads the video off the UI thread. Without a usable Uri it loads the bundled asset congo.mp4
     * as stereo over-under; otherwise it uses the given Uri and options. It returns true on every
     * path, including after an IOException.
     */
    private static class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... fileInformation)
        {
            try
            {
                if (fileInformation == null || fileInformation.length < 1 || fileInformation[0] == null || fileInformation[0].first == null)
                {
                    VrVideoView.Options options = new VrVideoView.Options();
                    options.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
                    videoWidgetView.loadVideoFromAsset("congo.mp4", options);
                } else
                    videoWidgetView.loadVideo(fileInformation[0].first, fileInformation[0].second);
            } catch (IOException e)
            {
                videoWidgetView.post(() -> {
                });
            }
            return true;

        }

    }

    /**
     * Records whether the last panorama load succeeded.
     */
    private static class ActivityEventListener extends VrPanoramaEventListener
    {
        @Override
        public void onLoadSuccess()
        {
            loadImageSuccessful = true;
        }

        @Override
        public void onLoadError(String errorMessage)
        {
            loadImageSuccessful = false;
        }
    }
}
