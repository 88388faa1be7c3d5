// Stand-in for the Google Maps Android SDK's TileOverlay: an overlay of provided tiles; it keeps
// the tiles the map fetched for it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileOverlayOptions options;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public TileProvider getTileProvider() { return options.getTileProvider(); }

    /** The tile fetched for zoom/x/y, or null (the map fetches in the background). */
    public Tile getTile(int x, int y, int zoom) { return tiles.get(zoom + "/" + x + "/" + y); }

    public void putTile(int x, int y, int zoom, Tile tile) {
        if (tile != null) {
            tiles.put(zoom + "/" + x + "/" + y, tile);
        }
    }

    /** Drops the fetched tiles and fetches the visible ones again. */
    public void clearTileCache() {
        tiles.clear();
        map.loadTiles(this);
    }

    public void remove() { map.remove(this); }
}
