/*
 * Shows a back-camera preview in a rectangle over a parent layout and sends each analysed frame to
 * a BarcodeScannerProcessor. initcamera first tears down any earlier session, then stores the
 * callback, adds the preview view and waits for the camera provider from a ViewModel. bind then
 * ties a preview and an analysis to the activity lifecycle. pause unbinds and resume rebinds;
 * closecamera removes the view and stops the processor, and destroy also drops the callback. All
 * state is static, so only one scanner exists at a time.
 */
package com.brirolio.misclib;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

/**
 * QR scanner: a camera preview in a rectangle, whose frames go through BarcodeScannerProcessor.
 * The text read reaches callbackok once the camera is closed.
 */
public class PhotoX {
    /**
     * closecamera leaves this set; only destroy and the next initcamera replace it.
     */
    public static ParamRunnable callbackok;

    private static ProcessCameraProvider provider;
    private static PreviewView previewview;
    private static BarcodeScannerProcessor processor;

    public static void initcamera(FrameLayout parent, MiscRect r, ParamRunnable ok) {
        // Runs first, so a second call never leaves an old preview attached or an old analyser
        // bound.
        closecamera();
        callbackok = ok;
        previewview = new PreviewView(Misc.activity);
        MiscView.placeview(previewview, r);
        parent.addView(previewview);
        ComponentActivity a = (ComponentActivity) Misc.activity;
        // The provider arrives asynchronously, and the observer can fire more than once. Each
        // delivery stores it and rebinds; bind returns early if closecamera has cleared
        // previewview in the meantime.
        new ViewModelProvider(a).get(CameraXViewModel.class).getProcessCameraProvider().observe(a, p -> {
            provider = p;
            bind();
        });
    }

    /**
     * Binds a preview and an analysis to MainActivity's lifecycle, each time with a new processor,
     * since a processor stops for good.
     */
    private static void bind() {
        // Nothing is bound before the provider arrives or after closecamera, so resume does
        // nothing in those states.
        if (provider == null || previewview == null) return;
        provider.unbindAll();
        if (processor != null) processor.stop();
        final BarcodeScannerProcessor proc = new BarcodeScannerProcessor(Misc.activity);
        processor = proc;
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewview.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        // Frames are analysed on the main thread. The lambda captures proc rather than the field,
        // so when a later bind swaps the processor, frames from this binding are not redirected.
        analysis.setAnalyzer(ContextCompat.getMainExecutor(Misc.activity), image -> proc.processImageProxy(image));
        provider.bindToLifecycle((ComponentActivity) Misc.activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
    }

    /**
     * callbackok is kept: BarcodeScannerProcessor runs it just after.
     */
    public static void closecamera() {
        // Returns at once when no preview exists, so a second call does nothing.
        if (previewview == null) return;
        if (provider != null) provider.unbindAll();
        if (processor != null) processor.stop();
        processor = null;
        if (previewview.getParent() != null) ((ViewGroup) previewview.getParent()).removeView(previewview);
        previewview = null;
    }

    public static void resume() {
        bind();
    }

    public static void pause() {
        // Unbinds only while a preview is open. The provider is kept, so resume can rebind without
        // waiting for it again.
        if (provider != null && previewview != null) provider.unbindAll();
    }

    public static void destroy() {
        closecamera();
        callbackok = null;
    }
}
