package androidx.camera.core;

// Stand-in for CameraX's ImageAnalysis: it turns each frame of the stand-in camera into a
// YUV_420_888 image (BT.601) and hands it to the analyzer, keeping only the latest: frames that come
// while the previous one is still open are dropped.

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public interface Analyzer { void analyze(ImageProxy image); }

    public static final class Builder {
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }

    private Analyzer analyzer;
    private Executor executor;
    private volatile boolean open;
    private Bitmap last;
    private Yuv yuv;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onframe(Bitmap frame) {
        // A frame that arrives while the previous proxy is open is dropped outright, whereas
        // CameraX's keep-only-latest strategy holds the newest frame and delivers it once the
        // analyzer closes the open one.
        if (frame == null || analyzer == null || open) return;
        if (frame != last) {
            last = frame;
            yuv = new Yuv(frame);
        }
        open = true;
        final Yuv image = yuv;
        final Analyzer a = analyzer;
        final ImageProxy proxy = new ImageProxy() {
            public void close() { open = false; }
            public Image getImage() { return image; }
            public ImageInfo getImageInfo() { return () -> 0; }
        };
        executor.execute(() -> a.analyze(proxy));
    }

    private static final class Yuv extends Image {
        private final int w, h;
        /**
         * The timestamp is taken when a picture is converted, so every frame of an unchanged
         * picture reports the same time, unlike CameraX's per-frame timestamps.
         */
        private final long time = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        Yuv(Bitmap b) {
            w = b.getWidth();
            h = b.getHeight();
            int cw = (w + 1) / 2, ch = (h + 1) / 2;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            byte[] y = new byte[w * h], u = new byte[cw * ch], v = new byte[cw * ch];
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    int c = px[j * w + i], r = (c >> 16) & 255, g = (c >> 8) & 255, bl = c & 255;
                    y[j * w + i] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                    if ((i & 1) == 0 && (j & 1) == 0) {
                        u[j / 2 * cw + i / 2] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                        v[j / 2 * cw + i / 2] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    }
                }
            planes = new Plane[]{plane(y, w), plane(u, cw), plane(v, cw)};
        }

        private static Plane plane(final byte[] data, final int stride) {
            return new Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
            };
        }

        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return w; }
        public int getHeight() { return h; }
        public long getTimestamp() { return time; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return planes; }
        public void close() {}
    }
}
