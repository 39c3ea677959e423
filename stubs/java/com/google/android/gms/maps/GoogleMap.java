// Stand-in for Google Maps' GoogleMap: Play services draws the real map and can't run under Robolectric. This one keeps markers,
// polylines, tile overlays and the camera as state and calls the registered listeners; click, longClick, clickMarker,
// clickPolyline, clickInfoWindow, dragMarker and gesture act as the user's finger.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapLoadedCallback { void onMapLoaded(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback { void onFinish(); }

    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2f, 0f, 0f);
    private float minZoom = 2f, maxZoom = 21f;
    private LatLngBounds targetBounds;
    private int mapType = MAP_TYPE_NORMAL, moves, markerIds;
    private MapStyleOptions style;
    private boolean myLocation;
    private Marker infoMarker;
    private View infoView;
    private OnMapLoadedCallback loadedCallback;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + markerIds++, options, this::showInfoWindow, this::removeMarker);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines::remove);
        polylines.add(p);
        return p;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay o = new TileOverlay(options, overlays::remove);
        overlays.add(o);
        fetchTile(o);
        return o;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) { changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0, null); }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, durationMs, callback);
    }

    public Projection getProjection() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return new Projection(camera, view.getWidth() > 0 ? view.getWidth() : dm.widthPixels, view.getHeight() > 0 ? view.getHeight() : dm.heightPixels, dm.density);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setContentDescription(String description) { view.setContentDescription(description); }

    public void setMapType(int type) { mapType = type; }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        if (style == null) return true;
        try {
            new JSONArray(style.json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) { targetBounds = bounds; }

    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }

    public void setMinZoomPreference(float zoom) { minZoom = zoom; }

    /**
     * Only stores the flag, whereas the real map throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        // Fires on the next main-looper turn with nothing drawn, where the real map waits until
        // its tiles have loaded.
        handler.post(() -> {
            if (callback == null || loadedCallback != callback) return;
            loadedCallback = null;
            callback.onMapLoaded();
        });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { moveListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) { polylineClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    // ---- the user's finger ----

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    // A tap on a clickable line (within half its width and 8 dp) goes to the line, as on the real map; else to the map.
    public void click(LatLng point) {
        // Only lines are hit-tested, so a tap at a marker's position still goes to the map, where
        // the real map hands it to the marker.
        hideInfoWindow();
        Polyline line = lineAt(point);
        if (line != null) polylineClickListener.onPolylineClick(line);
        else if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void longClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    public void clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        changeCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), OnCameraMoveStartedListener.REASON_API_ANIMATION, 300, null);
    }

    public void clickPolyline(Polyline polyline) {
        if (polylines.contains(polyline) && polyline.isClickable() && polylineClickListener != null) polylineClickListener.onPolylineClick(polyline);
    }

    public void clickInfoWindow(Marker marker) {
        if (infoView != null && marker == infoMarker) infoView.performClick();
    }

    public void dragMarker(Marker marker, LatLng to) {
        if (!markers.contains(marker) || !marker.isDraggable()) return;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    public void gesture(CameraUpdate update) { changeCamera(update, OnCameraMoveStartedListener.REASON_GESTURE, 0, null); }

    // ---- inner workings ----

    // Listeners hear of a camera change after the call returns, as with the real map; a newer change supersedes an animation.
    private void changeCamera(CameraUpdate update, int reason, int durationMs, CancelableCallback callback) {
        int move = ++moves;
        CameraPosition to = fit(update.next.apply(camera));
        if (durationMs <= 0) camera = to;
        handler.post(() -> {
            if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
        });
        handler.postDelayed(() -> {
            // A superseded move is dropped without notice, whereas the real map calls its
            // callback's onCancel.
            if (move != moves) return;
            camera = to;
            // Called once, on arrival, where the real map calls it repeatedly while the camera
            // moves.
            if (moveListener != null) moveListener.onCameraMove();
            if (idleListener != null) idleListener.onCameraIdle();
            for (TileOverlay o : new ArrayList<>(overlays)) fetchTile(o);
            if (callback != null) callback.onFinish();
        }, Math.max(durationMs, 0));
    }

    private CameraPosition fit(CameraPosition c) {
        LatLng t = c.target;
        LatLngBounds b = targetBounds;
        if (b != null && !b.contains(t)) {
            // Bounds that cross the antimeridian leave the longitude unclamped, whereas the real
            // map clamps it too.
            double lng = b.southwest.longitude <= b.northeast.longitude ? Math.min(Math.max(t.longitude, b.southwest.longitude), b.northeast.longitude) : t.longitude;
            t = new LatLng(Math.min(Math.max(t.latitude, b.southwest.latitude), b.northeast.latitude), lng);
        }
        return new CameraPosition(t, Math.min(Math.max(c.zoom, minZoom), maxZoom), c.tilt, c.bearing);
    }

    // the tile under the camera target at the current zoom
    private void fetchTile(TileOverlay overlay) {
        // Only the one tile under the target is requested, where the real map asks the provider
        // for every visible tile.
        int z = Math.max(0, (int) Math.floor(camera.zoom)), n = 1 << z;
        int x = Math.min(n - 1, (int) Math.floor(Projection.mx(camera.target.longitude) * n));
        int y = Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.my(camera.target.latitude) * n)));
        overlay.fetch(x, y, z);
    }

    // the topmost clickable line near the point, measured in screen pixels at the current zoom
    private Polyline lineAt(LatLng p) {
        if (polylineClickListener == null) return null;
        float density = view.getResources().getDisplayMetrics().density;
        double scale = 256.0 * density * Math.pow(2.0, camera.zoom);
        double x = Projection.mx(p.longitude) * scale, y = Projection.my(p.latitude) * scale;
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline l = polylines.get(i);
            List<LatLng> pts = l.getPoints();
            for (int k = 0; l.isClickable() && k + 1 < pts.size(); k++) {
                double ax = Projection.mx(pts.get(k).longitude) * scale, ay = Projection.my(pts.get(k).latitude) * scale;
                double bx = Projection.mx(pts.get(k + 1).longitude) * scale, by = Projection.my(pts.get(k + 1).latitude) * scale;
                double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
                if (Math.hypot(x - ax - t * dx, y - ay - t * dy) <= l.getWidth() / 2 + 8 * density) return l;
            }
        }
        return null;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View v = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (v == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                if (marker.getTitle() == null) return;
                TextView t = new TextView(view.getContext());
                t.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = t;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(16, 16, 16, 16);
            frame.addView(contents);
            v = frame;
        }
        // The view stays live here, so its inner views can take clicks, whereas the real map draws
        // the info window as a still image.
        v.setOnClickListener(w -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        // The window is centred in the map view, not anchored above the marker as on the real map.
        view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoMarker = marker;
        infoView = v;
    }

    private void hideInfoWindow() {
        if (infoView != null) view.removeView(infoView);
        infoView = null;
        infoMarker = null;
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoMarker) hideInfoWindow();
    }
}
