/*
 * Holds a labelled map pin as a value: an id, a label, a longitude/latitude pair and an optional
 * anchor. Equality and hashing cover all five fields.
 */
package app.halo.ui;

import java.util.Objects;

public final class RegionPin {
    public final String id;
    public final String label;
    public final double longitude;
    public final double latitude;
    public final String anchor;

    public RegionPin(String id, String label, double longitude, double latitude, String anchor) {
        this.id = id;
        this.label = label;
        this.longitude = longitude;
        this.latitude = latitude;
        this.anchor = anchor;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RegionPin)) return false;
        RegionPin that = (RegionPin) other;
        // Fields are compared in the order id, label, longitude, latitude, anchor, and the first
        // difference ends the check.
        if (!Objects.equals(this.id, that.id)) {
            return false;
        } else if (!Objects.equals(this.label, that.label)) {
            return false;
        } else if (Double.compare(this.longitude, that.longitude) != 0) {
            return false;
        } else if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
        } else {
            return Objects.equals(this.anchor, that.anchor);
        }
    }

    @Override
    public final int hashCode() {
        // The id and label are dereferenced here, so hashing needs them to be non-null. The anchor
        // alone may be null and then contributes 0.
        int result = (id.hashCode() * 31 + label.hashCode()) * 31;
        result = (Double.hashCode(longitude) + result) * 31;
        result = (Double.hashCode(latitude) + result) * 31;
        return result + (anchor == null ? 0 : anchor.hashCode());
    }

    @Override
    public final String toString() {
        return "RegionPin(id=" + id + ", label=" + label + ", longitude=" + longitude + ", latitude=" + latitude + ", anchor=" + anchor + ")";
    }
}
