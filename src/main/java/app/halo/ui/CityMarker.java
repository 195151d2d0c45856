/*
 * An immutable value describing one city on the region map: its id, its position, the size of its
 * label and an anchor string. The touch listener compares x and y with the finger position to find
 * the tapped city, then builds a HaloRegionPreference from the id. equals, hashCode and toString
 * all cover the same six fields.
 */
package app.halo.ui;

import kotlin.jvm.internal.Intrinsics;

public final class CityMarker {
  public final String id;
  /**
   * x and y are measured against MotionEvent.getX/getY in the touch listener, so they must be in
   * the map view's own coordinates.
   */
  public final float x;
  public final float y;
  public final int labelWidth;
  public final int labelHeight;
  public final String anchor;

  public CityMarker(final String id,
             final float x,
             final float y,
             final int labelWidth,
             final int labelHeight,
             final String anchor) {
    this.id = id;
    this.x = x;
    this.y = y;
    this.labelWidth = labelWidth;
    this.labelHeight = labelHeight;
    this.anchor = anchor;
  }

  @Override
  public boolean equals(final Object $thisObj) {
    if (this == $thisObj) return true;
    if (!($thisObj instanceof CityMarker)) return false;
    final CityMarker $this1 = (CityMarker) $thisObj;
    if (!Intrinsics.areEqual(id, $this1.id)) return false;
    // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
    // which matches Float.hashCode.
    if (Float.compare(x, $this1.x) != 0) return false;
    if (Float.compare(y, $this1.y) != 0) return false;
    if (labelWidth != $this1.labelWidth) return false;
    if (labelHeight != $this1.labelHeight) return false;
    if (!Intrinsics.areEqual(anchor, $this1.anchor)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // id is dereferenced directly here, while anchor is null-guarded, so hashing needs a non-null
    // id.
    int $result = id.hashCode();
    $result = 31 * $result + Float.hashCode(x);
    $result = 31 * $result + Float.hashCode(y);
    $result = 31 * $result + Integer.hashCode(labelWidth);
    $result = 31 * $result + Integer.hashCode(labelHeight);
    $result = 31 * $result + (anchor == null ? 0 : anchor.hashCode());
    return $result;
  }

  @Override
  public String toString() {
    return "City(id=" + id + ", x=" + x + ", y=" + y + ", labelWidth=" + labelWidth + ", labelHeight=" + labelHeight + ", anchor=" + anchor + ")";
  }
}
