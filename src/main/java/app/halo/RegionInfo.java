/*
 * Describes one region by its id and display name, plus an optional map label, coordinates, label
 * anchor and sort order. The optional values are held as nullable objects so each can be absent.
 * equals compares all seven fields, hashCode folds them in the same order with 31 as multiplier,
 * and toString prints them under the HaloRegionInfo label.
 */
package app.halo;

import androidx.activity.f_2;

import c4.i_2;

public final class RegionInfo {
    public final String regionId;
    public final String displayName;
    public final String mapLabel;
    /**
     * Boxed so that a region can have no coordinates; a null latitude or longitude hashes as 0 and
     * prints as null.
     */
    public final Double latitude;
    public final Double longitude;
    public final String labelAnchor;
    /**
     * Null when no explicit order is given.
     */
    public final Integer sortOrder;

    public RegionInfo(String regionId, String displayName, String mapLabel, Double latitude, Double longitude, String labelAnchor, Integer sortOrder) {
        this.regionId = regionId;
        this.displayName = displayName;
        this.mapLabel = mapLabel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.labelAnchor = labelAnchor;
        this.sortOrder = sortOrder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegionInfo)) {
            return false;
        }
        RegionInfo regionInfo = (RegionInfo) obj;
        return i_2.a(this.regionId, regionInfo.regionId) && i_2.a(this.displayName, regionInfo.displayName) && i_2.a(this.mapLabel, regionInfo.mapLabel) && i_2.a(this.latitude, regionInfo.latitude) && i_2.a(this.longitude, regionInfo.longitude) && i_2.a(this.labelAnchor, regionInfo.labelAnchor) && i_2.a(this.sortOrder, regionInfo.sortOrder);
    }

    @Override
    public final int hashCode() {
        // regionId is hashed directly and must be non-null. From mapLabel on, each optional field
        // adds 0 when null, and the sum is multiplied by 31 before the next field. For example, a
        // sortOrder of 3 adds exactly 3 at the end, since Integer.hashCode is the value itself.
        int regionHash = f_2.f(this.regionId.hashCode() * 31, 31, this.displayName);
        String label = this.mapLabel;
        int hashCode = (regionHash + (label == null ? 0 : label.hashCode())) * 31;
        Double lat = this.latitude;
        int hashCode2 = (hashCode + (lat == null ? 0 : lat.hashCode())) * 31;
        Double lon = this.longitude;
        int hashCode3 = (hashCode2 + (lon == null ? 0 : lon.hashCode())) * 31;
        String anchor = this.labelAnchor;
        int hashCode4 = (hashCode3 + (anchor == null ? 0 : anchor.hashCode())) * 31;
        Integer order = this.sortOrder;
        return hashCode4 + (order != null ? order.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder builder = f_2.m("HaloRegionInfo(regionId=", this.regionId, ", displayName=", this.displayName, ", mapLabel=");
        builder.append(this.mapLabel);
        builder.append(", latitude=");
        builder.append(this.latitude);
        builder.append(", longitude=");
        builder.append(this.longitude);
        builder.append(", labelAnchor=");
        builder.append(this.labelAnchor);
        builder.append(", sortOrder=");
        builder.append(this.sortOrder);
        builder.append(")");
        return builder.toString();
    }
}
