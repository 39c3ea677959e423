package androidx.camera.video;

// Stand-in for CameraX's Recorder (camera-video). MediaCodec/MediaMuxer don't encode under
// Robolectric, so the stand-in camera's frames are kept as JPEG samples, each lasting until the
// next, and written on stop into an MP4 file (one Motion JPEG track, object type 0x6C).

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class Recorder {
    public static final class Builder {
        public Recorder build() { return new Recorder(); }
    }

    private Recording active;
    private Bitmap last;
    private byte[] jpeg;
    private int width, height;

    private Recorder() {}

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(this, options);
    }

    /**
     * A new start silently replaces the active recording, whereas CameraX throws
     * IllegalStateException while one is active; the replaced recording gets no more frames, and
     * its stop() returns without writing or sending Finalize.
     */
    Recording start(Recording r) {
        active = r;
        return r;
    }

    void onframe(Bitmap frame) {
        if (frame == null || active == null) return;
        if (frame != last) {
            last = frame;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = out.toByteArray();
            if (active.frames.isEmpty()) {
                width = frame.getWidth();
                height = frame.getHeight();
            }
        }
        active.frames.add(jpeg);
        active.times.add(SystemClock.uptimeMillis());
    }

    void stop(final Recording r) {
        if (active != r) return;
        active = null;
        last = null;
        if (!r.frames.isEmpty()) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(r.file))) {
                write(r, out);
            } catch (IOException e) {
                Log.e("Recorder", "cannot write " + r.file + " " + e);
            }
        }
        // Finalize carries no error or output results and is sent even when nothing was written or
        // writing failed, unlike CameraX, whose Finalize reports such errors; no Start or Status
        // events come before it.
        r.executor.execute(() -> r.listener.accept(new VideoRecordEvent.Finalize()));
    }

    private interface Body { void write(DataOutputStream d) throws IOException; }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeBytes(type);
        body.write(d);
        byte[] r = b.toByteArray();
        ByteBuffer.wrap(r).putInt(r.length);
        return r;
    }

    private static void matrix(DataOutputStream d) throws IOException {
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) d.writeInt(v);
    }

    /** ftyp, mdat (the samples in one chunk), moov (one video track, timescale 1000). */
    private void write(Recording r, DataOutputStream out) throws IOException {
        final int n = r.frames.size();
        final int[] ms = new int[n];
        int total = 0, size = 8;
        long end = SystemClock.uptimeMillis();
        for (int i = 0; i < n; i++) {
            ms[i] = (int) Math.max(1, (i + 1 < n ? r.times.get(i + 1) : end) - r.times.get(i));
            total += ms[i];
            size += r.frames.get(i).length;
        }
        final int dur = total;
        byte[] ftyp = box("ftyp", d -> { d.writeBytes("isom"); d.writeInt(512); d.writeBytes("isommp41"); });
        final int offset = ftyp.length + 8;
        byte[] moov = box("moov", d -> {
            d.write(box("mvhd", e -> {
                e.write(new byte[12]); e.writeInt(1000); e.writeInt(dur); e.writeInt(0x10000); e.writeShort(0x100);
                e.write(new byte[10]); matrix(e); e.write(new byte[24]); e.writeInt(2);
            }));
            d.write(box("trak", t -> {
                t.write(box("tkhd", e -> {
                    e.writeInt(3); e.write(new byte[8]); e.writeInt(1); e.writeInt(0); e.writeInt(dur); e.write(new byte[16]);
                    matrix(e); e.writeInt(width << 16); e.writeInt(height << 16);
                }));
                t.write(box("mdia", m -> {
                    m.write(box("mdhd", e -> { e.write(new byte[12]); e.writeInt(1000); e.writeInt(dur); e.writeInt(0x55C40000); }));
                    m.write(box("hdlr", e -> { e.write(new byte[8]); e.writeBytes("vide"); e.write(new byte[12]); e.writeBytes("VideoHandler\0"); }));
                    m.write(box("minf", i -> {
                        i.write(box("vmhd", e -> { e.writeInt(1); e.write(new byte[8]); }));
                        i.write(box("dinf", e -> e.write(box("dref", f -> { f.writeInt(0); f.writeInt(1); f.write(box("url ", g -> g.writeInt(1))); }))));
                        i.write(box("stbl", s -> {
                            s.write(box("stsd", e -> { e.writeInt(0); e.writeInt(1); e.write(box("mp4v", v -> {
                                v.write(new byte[6]); v.writeShort(1); v.write(new byte[16]); v.writeShort(width); v.writeShort(height);
                                v.writeInt(0x480000); v.writeInt(0x480000); v.writeInt(0); v.writeShort(1); v.write(new byte[32]);
                                v.writeShort(24); v.writeShort(-1);
                                v.write(box("esds", x -> { x.writeInt(0); x.write(new byte[]{3, 21, 0, 1, 0, 4, 13, 0x6C, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 1, 2}); }));
                            })); }));
                            s.write(box("stts", e -> { e.writeInt(0); e.writeInt(n); for (int t0 : ms) { e.writeInt(1); e.writeInt(t0); } }));
                            s.write(box("stsc", e -> { e.writeInt(0); e.writeInt(1); e.writeInt(1); e.writeInt(n); e.writeInt(1); }));
                            s.write(box("stsz", e -> { e.writeInt(0); e.writeInt(0); e.writeInt(n); for (byte[] f : r.frames) e.writeInt(f.length); }));
                            s.write(box("stco", e -> { e.writeInt(0); e.writeInt(1); e.writeInt(offset); }));
                        }));
                    }));
                }));
            }));
        });
        out.write(ftyp);
        out.writeInt(size);
        out.writeBytes("mdat");
        for (byte[] f : r.frames) out.write(f);
        out.write(moov);
    }
}
