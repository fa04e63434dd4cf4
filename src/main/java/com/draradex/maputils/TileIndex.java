package com.draradex.maputils;

/**
 * Map tile position at a level, as filled by GeoMath.tileIndex.
 */
public final class TileIndex {

    public int x, y, level;
}
