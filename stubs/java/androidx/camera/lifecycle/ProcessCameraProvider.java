package androidx.camera.lifecycle;

// Stand-in for CameraX's ProcessCameraProvider: the camera is a device that Robolectric lacks. Its
// frames come from the picture file named by the system property camera.picture (none: no frames),
// read again when it changes, and reach the bound use cases every 100 ms while the owner is started.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider camera = new ProcessCameraProvider();
    private final ArrayList<UseCase> bound = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LifecycleEventObserver observer = (o, e) -> { if (e == Lifecycle.Event.ON_DESTROY) unbindAll(); };
    private LifecycleOwner owner;
    private String key;
    private Bitmap frame;

    private final Runnable tick = new Runnable() {
        public void run() {
            Bitmap f = frame();
            if (f != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                for (UseCase u : new ArrayList<>(bound)) u.onframe(f);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The future is already complete and its listeners run at once; the context is ignored,
     * whereas CameraX initialises with it.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable r, Executor e) { e.execute(r); }
            public boolean cancel(boolean b) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public ProcessCameraProvider get() { return camera; }
            public ProcessCameraProvider get(long t, TimeUnit u) { return camera; }
        };
    }

    public void bindToLifecycle(LifecycleOwner lo, CameraSelector selector, UseCase... useCases) {
        // Switching owner moves every use case already bound to the new owner, where CameraX
        // throws for a use case bound to another lifecycle; no main-thread check is made and no
        // Camera is returned.
        if (owner != lo) {
            if (owner != null) owner.getLifecycle().removeObserver(observer);
            owner = lo;
            lo.getLifecycle().addObserver(observer);
        }
        for (UseCase u : useCases) if (!bound.contains(u)) bound.add(u);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void unbindAll() {
        handler.removeCallbacks(tick);
        for (UseCase u : bound) u.onframe(null);
        bound.clear();
    }

    private Bitmap frame() {
        String p = System.getProperty("camera.picture");
        File f = p == null ? null : new File(p);
        String k = f == null ? null : p + f.lastModified();
        if (!Objects.equals(k, key)) {
            key = k;
            byte[] b = null;
            try { if (f != null) b = java.nio.file.Files.readAllBytes(f.toPath()); } catch (java.io.IOException e) { }
            // Read as bytes: decodeFile's closing of its descriptor fails under native graphics on Java 17.
            frame = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return frame;
    }
}
