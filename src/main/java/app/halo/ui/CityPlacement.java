/*
 * Holds one placed label with value equality over all six fields, so two placements of the same
 * region with the same anchor and box compare equal and hash alike.
 */
package app.halo.ui;

import java.util.Objects;

/**
 * Where a city's label box sits on the map, in map pixels: the chosen anchor and the clamped top
 * left corner with the label's measured size.
 */
public final class CityPlacement {
    public final String regionId;
    /**
     * Expected to be one of Directions.VALID, but not checked here.
     */
    public final String anchor;
    /**
     * x and y are the top-left corner, so the box spans x to x + width and y to y + height; with x
     * 40 and width 60 it covers 40 to 100.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public CityPlacement(String regionId, String anchor, int x, int y, int width, int height) {
        this.regionId = regionId;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CityPlacement)) return false;
        CityPlacement that = (CityPlacement) other;
        // A null regionId or anchor compares equal only to null.
        return Objects.equals(regionId, that.regionId) && Objects.equals(anchor, that.anchor)
                && x == that.x && y == that.y && width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionId, anchor, x, y, width, height);
    }

    @Override
    public String toString() {
        return "CityPlacement(regionId=" + regionId + ", anchor=" + anchor + ", x=" + x + ", y=" + y
                + ", width=" + width + ", height=" + height + ")";
    }
}
