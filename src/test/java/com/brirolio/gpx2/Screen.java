package com.brirolio.gpx2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolio.maplib.Carte;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What a user sees and does on the running app: the activity's window and the dialogs shown over it. */
public class Screen {

    /** Roots of the visible windows, the activity first, the newest dialog last. */
    public static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static List<View> visible(Activity activity) {
        List<View> out = new ArrayList<>();
        for (View root : roots(activity)) collect(root, out);
        return out;
    }

    /** The visible texts, one a line, the hints of empty fields in brackets. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (View v : visible(activity)) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    /** A finger taps the middle of the newest visible view showing this text (ignoring case). */
    public static boolean press(Activity activity, String text) {
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                tap(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
                settle(0);
                return true;
            }
        }
        return false;
    }

    /** Long-presses the newest visible view showing this text. */
    public static boolean longPress(Activity activity, String text) {
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
                for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                    if (c.isLongClickable() && c.performLongClick()) { settle(0); return true; }
                }
            }
        }
        return false;
    }

    /** A finger on the screen at (x, y) px: down, then up at (x2, y2). */
    public static void touch(Activity activity, float x, float y, float x2, float y2) {
        drag(activity.getWindow().getDecorView(), x, y, x2, y2);
        settle(0);
    }

    static void tap(View root, float x, float y) {
        drag(root, x, y, x, y);
    }

    static void drag(View root, float x, float y, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (x != x2 || y != y2) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static long fixtime = 1_000_000;

    /** The phone's GPS reports this position. */
    public static void walk(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        fixtime += 1000;
        l.setTime(fixtime);
        l.setElapsedRealtimeNanos(fixtime * 1_000_000L);
        shadowOf(lm).simulateLocation(l);
        settle(0);
    }

    /** Taps the map's marker with this title, or the map itself at "lat lon". */
    public static boolean tapMap(String what) {
        GoogleMap map = Carte.gmap;
        if (map == null) return false;
        for (Marker m : map.getMarkers()) {
            if (what.equalsIgnoreCase(m.getTitle())) { map.clickMarker(m); settle(0); return true; }
        }
        String[] ll = what.trim().split("\\s+");
        if (ll.length != 2) return false;
        map.click(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        settle(0);
        return true;
    }

    /** Types into the newest visible text field. */
    public static boolean type(Activity activity, String text) {
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
                return true;
            }
        }
        return false;
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** Answers the permission request the app made last, as the user would in the system dialog. */
    public static boolean answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return false;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The system's dialog answers through the result of the request it was started with, which also ends that
        // request (else Android answers the app's next request at once with empty arrays).
        shadowOf(activity).receiveResult(new android.content.Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(activity.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_OK,
                new android.content.Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle(0);
        return true;
    }

    /** Lets the app run: pending main-thread work, then the given seconds of clock time, waiting for workers. */
    public static void settle(double seconds) {
        ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        if (seconds > 0) ShadowLooper.idleMainLooper(Math.round(seconds * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Draws the activity and its dialogs into a PNG. */
    public static void png(Activity activity, File out) throws Exception {
        View main = activity.getWindow().getDecorView();
        int w = Math.max(1, main.getWidth()), h = Math.max(1, main.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        for (View root : roots(activity)) {
            int[] pos = new int[2];
            root.getLocationOnScreen(pos);
            canvas.save();
            if (root != main) canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    /** Taps the map's menu button and chooses the item with this title in the menu it opens. */
    public static boolean menu(String title) {
        if (Carte.flmenu == null || !Carte.flmenu.isShown()) return false;
        Carte.flmenu.performClick();
        android.widget.PopupMenu p = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (p == null) return false;
        p.dismiss();
        for (int i = 0; i < p.getMenu().size(); i++) {
            android.view.MenuItem it = p.getMenu().getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(it.getTitle()))) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(it);
                settle(0);
                return true;
            }
        }
        return false;
    }

    /** Answers the system file picker (ACTION_GET_CONTENT) that the app opened last with this file, as the user does. */
    public static boolean pick(Activity activity, File file) {
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        if (req == null) return false;
        android.content.Intent in = req.intent;
        if (android.content.Intent.ACTION_CHOOSER.equals(in.getAction())) in = in.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        if (in == null || !android.content.Intent.ACTION_GET_CONTENT.equals(in.getAction())) return false;
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        settle(1);
        return true;
    }

    /**
     * Answers the permission request as the system's permission dialog does: that dialog is an activity of its own,
     * so the app is paused while it shows and resumed once it is answered (where the app starts its location updates).
     */
    public static boolean answerPermissionDialog(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return false;
        android.app.Instrumentation system = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(activity);
        answerPermission(activity, grant);
        system.callActivityOnResume(activity);
        settle(0);
        return true;
    }

    /** Taps the row of a list (ListView) showing this text, with a finger on the row as the user does. */
    public static boolean item(Activity activity, String text) {
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) continue;
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
            if (!(row.getParent() instanceof android.widget.AdapterView)) continue;
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
            settle(0);
            return true;
        }
        return false;
    }
}
