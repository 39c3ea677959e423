/*
 * Drives the running app under Robolectric as a user and a phone would. It finds views by walking
 * the visible view trees of the activity window and every shown dialog, then sends touches,
 * location fixes, sensor events, and permission and picker answers. After each action it calls
 * settle, so the main looper and background threads can run before the caller checks anything.
 * Static state spans calls: the permission request already answered, a fake elapsed clock for GPS
 * fixes, the running step total, the videos already reported prepared, and the activity a shown
 * one started for a result. Lookups that can match several views scan from the end of the visible
 * list, so the newest dialog wins.
 */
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
        // The shadow's list of shown dialogs can hold dialogs dismissed since, so only those still
        // showing add a root, each after the activity's and in the order they were shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * Depth-first, a parent before its children. A view that is not VISIBLE is skipped with its
     * whole subtree, even when a child of it is itself VISIBLE, so hidden containers hide
     * everything inside them.
     */
    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /**
     * Concatenates each window's visible views in roots order, so higher indices belong to newer
     * dialogs. press, longPress, type, item and choose rely on this by scanning the list
     * backwards.
     */
    public static List<View> visible(Activity activity) {
        List<View> out = new ArrayList<>();
        for (View root : roots(activity)) collect(root, out);
        return out;
    }

    /** The visible texts, one a line, the hints of empty fields and the pages of web views in brackets. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (View v : visible(activity)) {
            // A WebView is reported before the TextView test. It shows the base URL and data of
            // its last loadDataWithBaseURL if there was one, else its last loaded URL.
            if (v instanceof android.webkit.WebView) {
                org.robolectric.shadows.ShadowWebView w = shadowOf((android.webkit.WebView) v);
                sb.append("[web ").append(w.getLastLoadDataWithBaseURL() == null ? w.getLastLoadedUrl()
                        : w.getLastLoadDataWithBaseURL().baseUrl + " " + w.getLastLoadDataWithBaseURL().data).append("]\n");
            }
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            // An empty field shows its hint in brackets, e.g. an empty field hinted Name gives the
            // line "[Name]". A view with neither text nor hint adds no line at all.
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    /** A finger taps the middle of the newest visible view showing this text (ignoring case). */
    public static boolean press(Activity activity, String text) {
        List<View> views = visible(activity);
        // Scanning from the end prefers a view in the newest dialog and, within one window, the
        // last one drawn.
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
                int[] at = new int[2];
                // Coordinates relative to the view's own window match the root the touch is sent
                // to, so a button inside a dialog is hit in the dialog's window and not in the
                // activity's.
                v.getLocationInWindow(at);
                // The tap goes through the window root and not performClick, so it reaches the
                // view only where hit-testing and the parents' touch handling would let a real
                // finger through.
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
                // Climbs from the matching text through its ancestors until one accepts the long
                // click, since the listener may sit on a row or container rather than on the
                // label. If none accepts it, the scan goes on to older matches.
                for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                    if (c.isLongClickable() && c.performLongClick()) { settle(0); return true; }
                }
            }
        }
        return false;
    }

    /** A finger on the screen at (x, y) px: down, then up at (x2, y2). */
    public static void touch(Activity activity, float x, float y, float x2, float y2) {
        // Coordinates are in the activity window's frame and the events go to its decor view, so
        // this touch never reaches a dialog's window.
        drag(activity.getWindow().getDecorView(), x, y, x2, y2);
        settle(0);
    }

    static void tap(View root, float x, float y) {
        drag(root, x, y, x, y);
    }

    /**
     * Sends DOWN at (x, y), one MOVE at +100 ms only when the end point differs, then UP at +150
     * ms at (x2, y2). All events share the down time t, so they form one gesture; a tap is the
     * case where both points are equal, giving only DOWN and UP.
     */
    static void drag(View root, float x, float y, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (x != x2 || y != y2) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Fake elapsed-realtime clock in milliseconds for the GPS fixes. Each walk adds one second, so
     * the first fix gets 1,001,000 ms, which is 1,001,000,000,000 ns.
     */
    private static long fixtime = 1_000_000;

    /** The phone's GPS reports this position. */
    public static void walk(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        fixtime += 1000;
        l.setTime(System.currentTimeMillis());
        // Elapsed time comes from fixtime and not from the looper clock, so successive fixes are
        // always one second apart however long the test has idled between them.
        l.setElapsedRealtimeNanos(fixtime * 1_000_000L);
        shadowOf(lm).simulateLocation(l);
        settle(0);
    }

    /** Taps the map's marker with this title, or the map itself at "lat lon". */
    public static boolean tapMap(String what) {
        // Carte.gmap is read as a static; while it is null no tap is possible and false is
        // returned.
        GoogleMap map = Carte.gmap;
        if (map == null) return false;
        // A marker title match, ignoring case, is tried first. Only when no marker matches is the
        // text read as coordinates, e.g. "45.1010 5.1040" becomes latitude 45.1010, longitude
        // 5.1040.
        for (Marker m : map.getMarkers()) {
            if (what.equalsIgnoreCase(m.getTitle())) { map.clickMarker(m); settle(0); return true; }
        }
        String[] ll = what.trim().split("\\s+");
        // Anything other than two words returns false. Two words that are not numbers make
        // parseDouble throw NumberFormatException rather than return false.
        if (ll.length != 2) return false;
        map.click(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        settle(0);
        return true;
    }

    /** Types into the newest visible text field. */
    public static boolean type(Activity activity, String text) {
        // Sets the text directly, with no key events and no settle. Text listeners run during
        // setText, but work they post waits for the caller's next settle.
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
                return true;
            }
        }
        return false;
    }

    /**
     * The last permission request already answered, shared by deliverPermission and
     * answerPermissionDialog. getLastRequestedPermission keeps returning the same request, and
     * this reference keeps it from being answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Answers the permission request the app made last, as the user would in the system dialog. */
    public static boolean answerPermission(Activity activity, boolean grant) {
        if (!deliverPermission(activity, grant)) return false;
        settle(0);
        return true;
    }

    /** The system's answer to the permission request the app made last, with no time for the app to run after it. */
    static boolean deliverPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // No request, or one answered before, returns false and leaves the app untouched.
        if (req == null || req == answered) return false;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        // Every requested permission gets the same answer. Granting also grants them in the
        // application's shadow, so later permission checks by the app agree with the answer it
        // received.
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The system's dialog answers through the result of the request it was started with, which also ends that
        // request (else Android answers the app's next request at once with empty arrays).
        shadowOf(activity).receiveResult(new android.content.Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(activity.getPackageManager().getPermissionControllerPackageName()), Activity.RESULT_OK,
                new android.content.Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    /** Lets the app run: pending main-thread work, then the given seconds of clock time, waiting for workers. */
    public static void settle(double seconds) {
        // First drains the work already due on the main looper.
        ShadowLooper.idleMainLooper();
        // Then, for 300 ms of real time, it drains every 20 ms between sleeps. Background threads
        // can finish in that window and post their results to the main thread, where they run
        // here.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // An interrupt ends the wait early and also skips the clock advance below.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // Finally moves the looper's fake clock on by the given seconds, running the delayed
        // messages due in that span. For example, settle(1.5) idles 1500 ms and settle(0) advances
        // nothing.
        if (seconds > 0) ShadowLooper.idleMainLooper(Math.round(seconds * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Draws the activity and its dialogs into a PNG. */
    public static void png(Activity activity, File out) throws Exception {
        View main = activity.getWindow().getDecorView();
        // A window not yet laid out has width or height 0. Taking at least 1 px keeps
        // Bitmap.createBitmap from rejecting the size.
        int w = Math.max(1, main.getWidth()), h = Math.max(1, main.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The background is painted white first, then each window is drawn in roots order, so the
        // newest dialog ends up on top.
        canvas.drawColor(Color.WHITE);
        for (View root : roots(activity)) {
            int[] pos = new int[2];
            root.getLocationOnScreen(pos);
            canvas.save();
            // Dialog windows are centred over the activity's area, e.g. a 600x400 dialog on a
            // 1080x1920 window is drawn at (240, 760).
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
        // The menu button Carte.flmenu must exist and be shown on screen, else false is returned
        // without clicking.
        if (Carte.flmenu == null || !Carte.flmenu.isShown()) return false;
        Carte.flmenu.performClick();
        // The popup the click opened is read from Robolectric's record of the latest PopupMenu.
        android.widget.PopupMenu p = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (p == null) return false;
        // Dismissed before an item is chosen, as a real tap on an item closes the menu; its items
        // stay readable afterwards.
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
        // Takes the next activity started for a result off the queue. A request that turns out not
        // to be a file picker is still removed, so a later call sees the request after it.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        if (req == null) return false;
        android.content.Intent in = req.intent;
        // A chooser wrapping the picker is unwrapped through EXTRA_INTENT for the check, but the
        // result goes back against the request's own intent.
        if (android.content.Intent.ACTION_CHOOSER.equals(in.getAction())) in = in.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        if (in == null || !android.content.Intent.ACTION_GET_CONTENT.equals(in.getAction())) return false;
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // One second of clock time for the app to act on the chosen file.
        settle(1);
        return true;
    }

    /**
     * Answers the permission request as the system's permission dialog does: that dialog is an activity of its own,
     * so the app is paused while it shows and resumed once it is answered (where the app starts its location updates):
     * Android hands the answer to the app just before resuming it, with nothing of the app run in between.
     */
    public static boolean answerPermissionDialog(Activity activity, boolean grant) {
        // Same guard as deliverPermission, checked before pausing, so an already answered request
        // neither pauses nor resumes the activity.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return false;
        android.app.Instrumentation system = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // No settle between pause, answer and resume. Work the app posts waits until after
        // onResume, and code in onResume already sees the permissions granted.
        system.callActivityOnPause(activity);
        deliverPermission(activity, grant);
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
            // A matching text outside any list is skipped, and the scan goes on to older matches.
            if (!(row.getParent() instanceof android.widget.AdapterView)) continue;
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            // Calls the list's item-click handling with the row, its adapter position and that
            // position's item id, with no touch events sent.
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
            settle(0);
            return true;
        }
        return false;
    }

    /** Two fingers on the screen around (x, y), 200 px apart vertically, moved to factor times that distance. */
    public static void pinch(Activity activity, float x, float y, float factor) {
        // Fingers start d = 100 px above and below (x, y) and end d2 = 100 * factor px away. For
        // example, factor 1.6 spreads them from 200 px apart to 320 px apart, in five equal steps
        // of 24 px.
        long t = android.os.SystemClock.uptimeMillis();
        float d = 100, d2 = 100 * factor;
        activity.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, x, y - d));
        // The second finger's POINTER_DOWN carries pointer index 1 shifted into the action's
        // pointer-index bits. POINTER_UP below is encoded the same way.
        activity.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - d, x, y + d));
        for (int i = 1; i <= 5; i++) {
            // For i = 1 to 5, e moves linearly from d to d2, one event every 20 ms after the
            // second finger lands.
            float e = d + (d2 - d) * i / 5;
            activity.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, x, y - e, x, y + e));
        }
        // The second finger lifts first at the final spread. The first finger's UP then ends the
        // gesture with a single pointer.
        activity.dispatchTouchEvent(fingers(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - d2, x, y + d2));
        activity.dispatchTouchEvent(fingers(t, t + 160, MotionEvent.ACTION_UP, x, y - d2));
        settle(0);
    }

    /**
     * Builds one multi-pointer event from (x, y) pairs. The pointer count is half the array length
     * and pointer ids equal their indices; each pointer is a finger at pressure and size 1, from
     * the touchscreen source.
     */
    private static MotionEvent fingers(long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Chooses this item in the newest visible drop-down list (Spinner) that offers it. */
    public static boolean choose(Activity activity, String text) {
        List<View> views = visible(activity);
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!(views.get(i) instanceof android.widget.Spinner)) continue;
            android.widget.Spinner sp = (android.widget.Spinner) views.get(i);
            // Items are compared through String.valueOf(item).trim(), so an adapter of plain
            // strings matches by its text. A spinner without an adapter offers nothing.
            for (int k = 0; sp.getAdapter() != null && k < sp.getAdapter().getCount(); k++) {
                if (String.valueOf(sp.getAdapter().getItem(k)).trim().equalsIgnoreCase(text)) {
                    sp.setSelection(k);
                    settle(0);
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger held still on the screen at (x, y) px for a second, then lifted: a long press. */
    public static void hold(Activity activity, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // DOWN and UP are sent one second of looper time apart, with settle moving the clock
        // between them. Timers posted on DOWN, such as Android's long-press timeout of under a
        // second, fire before the finger lifts.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(1);
        // The UP takes its time from the clock after settling, so it falls a second after the
        // DOWN.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle(0);
    }

    /**
     * The one activity phone started for a result: its starter, the request it came from, and its
     * controller. All three are cleared when it finishes, or forgotten when the shown activity is
     * neither side.
     */
    private static Activity starter;
    private static ShadowActivity.IntentForResult startedfor;
    private static org.robolectric.android.controller.ActivityController<? extends Activity> started;
    /**
     * Videos already reported as prepared. Weak keys let views of ended activities be collected.
     */
    private static final java.util.Map<android.widget.VideoView, Boolean> playing = new java.util.WeakHashMap<>();

    /**
     * The phone's part between two steps of the user. It has a step counter and a compass; it turns to the orientation
     * the app asks for; a video it plays is ready at once and ends by the user's next step; an activity of the app that
     * the shown one started for a result is started as Android does and, once it finishes, closed with its result going
     * back to the activity that started it. Returns the activity now shown.
     */
    public static Activity phone(Activity shown) throws Exception {
        sensors();
        int asked = shown.getRequestedOrientation();
        boolean land = shown.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Only a mismatch between the asked and the current orientation turns the phone. For
        // example, asked LANDSCAPE while the configuration is portrait switches the qualifiers to
        // +land and the display rotation to 90 degrees.
        if ((asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land) || (asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land)) {
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            shadowOf(((android.view.WindowManager) shown.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(land ? android.view.Surface.ROTATION_0 : android.view.Surface.ROTATION_90);
            // The app gets onConfigurationChanged directly, and the activity is not recreated.
            shown.onConfigurationChanged(new android.content.res.Configuration(shown.getResources().getConfiguration()));
            settle(0);
        }
        for (View v : visible(shown)) {
            if (!(v instanceof android.widget.VideoView)) continue;
            org.robolectric.shadows.ShadowVideoView vv = shadowOf((android.widget.VideoView) v);
            // Only videos in the START state are handled. The first call for a video fires its
            // prepared listener; the next call stops it and fires completion, so a video ends by
            // the user's next step.
            if (vv.getCurrentVideoState() != org.robolectric.shadows.ShadowVideoView.START) continue;
            if (!playing.containsKey(v)) {
                playing.put((android.widget.VideoView) v, true);
                // The prepared listener receives a new MediaPlayer with no source; the completion
                // listener below receives null.
                if (vv.getOnPreparedListener() != null) vv.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
            } else {
                ((android.widget.VideoView) v).stopPlayback();
                if (vv.getOnCompletionListener() != null) vv.getOnCompletionListener().onCompletion(null);
            }
            settle(0);
        }
        // A started activity is forgotten when the shown one is neither it nor its starter, for
        // example when the test has built another activity meanwhile.
        if (started != null && shown != started.get() && shown != starter) started = null;
        if (started != null) {
            Activity a = started.get();
            // While it has not finished, the started activity stays the one shown.
            if (!a.isFinishing()) return a;
            // A finished one goes through pause, stop and destroy before its result code and data
            // reach the starter. phone then runs again for the starter.
            started.pause().stop().destroy();
            started = null;
            shadowOf(starter).receiveResult(startedfor.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            settle(0);
            return phone(starter);
        }
        // Peeks first: a request with no component, or for another package, is left queued, so
        // pick can still consume a system file picker request.
        ShadowActivity.IntentForResult r = shadowOf(shown).peekNextStartedActivityForResult();
        if (r == null || r.intent.getComponent() == null || !r.intent.getComponent().getPackageName().equals(shown.getPackageName())) return shown;
        shadowOf(shown).getNextStartedActivityForResult();
        starter = shown;
        startedfor = r;
        // The target class is loaded by its name and built with the request's intent through setup
        // (create, start, resume). phone then recurses on it, so a chain of such starts is
        // followed.
        started = org.robolectric.Robolectric.buildActivity(Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).setup();
        settle(0);
        return phone(started.get());
    }

    /**
     * Running total of steps, because a step counter reports the total since boot and not
     * per-event counts. For example, steps(10) then steps(5) sends 10, then 15.
     */
    private static float steps;

    /** The user walks n steps: the phone's step counter counts them. */
    public static void steps(int n) {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        steps += n;
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
                sm.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER), new float[]{steps}).build());
        settle(0);
    }

    /** The phone is on a Wi-Fi network, with this address. */
    public static void wifi(String address) throws Exception {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // A literal IP address is parsed by getByName without a lookup, while a host name would be
        // resolved.
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(address));
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone's sensors: a step counter, and a compass (a rotation vector sensor). */
    public static void sensors() {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Each sensor is added only if missing, so calling this at every phone step never
        // duplicates them.
        for (int type : new int[]{android.hardware.Sensor.TYPE_STEP_COUNTER, android.hardware.Sensor.TYPE_ROTATION_VECTOR})
            if (sm.getDefaultSensor(type) == null) shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(type));
    }

    /** The phone lies flat, its top deg degrees clockwise from magnetic north: the compass's rotation vector says so. */
    public static void heading(float deg) {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor s = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector is the quaternion of a turn about the vertical axis by -deg, in (x,
        // y, z, w) order. For example, deg 90 gives half = -45 degrees, so z = sin(-45°) ≈ -0.707
        // and w ≈ 0.707.
        double half = Math.toRadians(-deg) / 2;
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
                s, new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build(), s);
        settle(0);
    }

    /** Long-presses the map at "lat lon". */
    public static boolean holdMap(String where) {
        // Uses the same "lat lon" format as tapMap. A missing map or any other word count returns
        // false.
        String[] ll = where.trim().split("\\s+");
        if (Carte.gmap == null || ll.length != 2) return false;
        Carte.gmap.longClick(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        settle(0);
        return true;
    }

    /** A finger drags (and pinches) the map until it shows "lat lon zoom". */
    public static boolean panMap(String where) {
        // Expects three words: latitude, longitude and zoom, e.g. "45.1 5.1 16".
        String[] p = where.trim().split("\\s+");
        if (Carte.gmap == null || p.length != 3) return false;
        Carte.gmap.gesture(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1])), Float.parseFloat(p[2])));
        settle(0);
        return true;
    }

    /** Types into the visible text field that shows FIELD (its hint or its text): "FIELD=TEXT". */
    public static boolean fill(Activity activity, String arg) {
        // Only the first '=' splits, so the typed text may contain '='. For example, "Name=a=b"
        // types "a=b" into the field hinted Name or showing Name.
        int eq = arg.indexOf('=');
        if (eq < 0) return false;
        String field = arg.substring(0, eq).trim();
        // Scans forward, so the first matching field wins, unlike type, which takes the newest.
        // The field name is trimmed, but the text is typed as given, spaces included.
        for (View v : visible(activity)) {
            if (!(v instanceof EditText)) continue;
            EditText e = (EditText) v;
            if (field.equalsIgnoreCase(String.valueOf(e.getHint())) || field.equalsIgnoreCase(e.getText().toString().trim())) {
                e.setText(arg.substring(eq + 1));
                return true;
            }
        }
        return false;
    }
}
