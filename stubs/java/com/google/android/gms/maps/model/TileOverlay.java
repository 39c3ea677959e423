// Stand-in for Google Maps' TileOverlay (Play services absent under Robolectric): asks its provider for tiles off the main thread, as the map does, and caches them.
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class TileOverlay {
    private final TileProvider provider;
    private final Consumer<TileOverlay> onRemove;
    private final Map<String, Tile> cache = new ConcurrentHashMap<>();
    private int[] last;

    public TileOverlay(TileOverlayOptions options, Consumer<TileOverlay> onRemove) {
        provider = options.provider;
        this.onRemove = onRemove;
    }

    /**
     * Tiles load only when this is called, on one new daemon thread each, whereas the real map
     * requests visible tiles itself.
     */
    public void fetch(int x, int y, int zoom) {
        last = new int[] {x, y, zoom};
        String key = zoom + "/" + x + "/" + y;
        if (cache.containsKey(key)) return;
        Thread t = new Thread(() -> {
            Tile tile = provider.getTile(x, y, zoom);
            if (tile != null) cache.put(key, tile);
        });
        t.setDaemon(true);
        t.start();
    }

    public Tile getCachedTile(int x, int y, int zoom) { return cache.get(zoom + "/" + x + "/" + y); }

    public void clearTileCache() {
        cache.clear();
        if (last != null) fetch(last[0], last[1], last[2]);
    }

    public void remove() { onRemove.accept(this); }
}
