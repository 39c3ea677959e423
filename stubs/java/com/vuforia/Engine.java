/*
 * Unlike Vuforia, nothing is tracked in camera frames: a main-thread poll every 100 ms compares
 * the picture file's base name with the names that load read, and polling stops at the first
 * match, so start must be called again to look for another target.
 */
package com.vuforia;

// Stand-in for the Vuforia Engine (AR), which no registry serves; a tiny API of its own. It reads
// the target names of a dataset XML (ObjectTarget and ImageTarget elements). Its camera shows the
// picture file named by the system property camera.picture, and a frame shows a target when that
// file's base name is the target's name. Frames come every 100 ms between start and stop.

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

public class Engine {
    public interface Listener { void ontarget(String name); }

    private final ArrayList<String> targets = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView view;
    private String shown;
    private Listener listener;

    private final Runnable frame = new Runnable() {
        public void run() {
            String p = System.getProperty("camera.picture");
            File f = p == null || !new File(p).isFile() ? null : new File(p);
            String key = f == null ? null : p + f.lastModified();
            if (!Objects.equals(key, shown)) {
                shown = key;
                // Read as bytes: decodeFile's closing of its descriptor fails under native graphics on Java 17.
                byte[] b = null;
                try {
                    b = f == null ? null : Files.readAllBytes(f.toPath());
                } catch (IOException e) {
                }
                view.setImageBitmap(b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length));
            }
            String name = f == null ? null : f.getName().replaceFirst("\\.[^.]*$", "");
            if (name != null && targets.contains(name)) listener.ontarget(name);
            else handler.postDelayed(this, 100);
        }
    };

    public Engine(Context context) {
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(Color.BLACK);
    }

    /** The camera image. */
    public View getview() { return view; }

    /** False when the dataset can't be read or names no target. */
    public boolean load(File xml) {
        targets.clear();
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            for (String tag : new String[]{"ObjectTarget", "ImageTarget"}) {
                NodeList l = d.getElementsByTagName(tag);
                for (int i = 0; i < l.getLength(); i++) targets.add(((Element) l.item(i)).getAttribute("name"));
            }
        } catch (Exception e) {
            return false;
        }
        return !targets.isEmpty();
    }

    /** Looks at the camera until a target shows, reported once. */
    public void start(Listener l) {
        listener = l;
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    public void stop() {
        handler.removeCallbacks(frame);
    }
}
