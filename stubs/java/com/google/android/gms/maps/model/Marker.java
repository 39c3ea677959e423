// Stand-in for Google Maps' Marker (Play services absent under Robolectric): plain state; the map is told of showInfoWindow and remove.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final Consumer<Marker> onShow, onRemove;
    private LatLng position;
    private final String title, snippet;
    private Object tag;
    private boolean visible = true, draggable;
    private BitmapDescriptor icon;
    private float rotation;

    /**
     * Only position, title and snippet are taken from the options, and title and snippet can't
     * change later, unlike the library's setTitle and setSnippet.
     */
    public Marker(String id, MarkerOptions options, Consumer<Marker> onShow, Consumer<Marker> onRemove) {
        this.id = id;
        this.onShow = onShow;
        this.onRemove = onRemove;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isDraggable() { return draggable; }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public void showInfoWindow() { onShow.accept(this); }

    public void remove() { onRemove.accept(this); }
}
