// Stand-in for Google Maps' Polyline (Play services absent under Robolectric): plain state, identity equality; remove tells the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    /**
     * The points are fixed at construction, with no setPoints as in the library.
     */
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Consumer<Polyline> onRemove;
    private boolean clickable;
    private float zIndex;

    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public int getColor() { return color; }

    public float getWidth() { return width; }

    public boolean isClickable() { return clickable; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public void remove() { onRemove.accept(this); }
}
