// Stand-in for the Google Maps Android SDK's TileProvider: gives the map its overlay tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** The answer for "no tile here". */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile at (x, y) for the zoom, NO_TILE for none, or null when it can't be had now. */
    Tile getTile(int x, int y, int zoom);
}
