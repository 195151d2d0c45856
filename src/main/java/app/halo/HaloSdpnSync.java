/*
 * Groups an assignment JSON object, a runtime bundle JSON object, an optional BackendEntitlement
 * and an optional region preference into one value. equals, hashCode and toString are built from
 * those four fields.
 */
package app.halo;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class HaloSdpnSync {
    /**
     * org.json.JSONObject does not override equals. Two syncs built from distinct JSON objects
     * with the same content therefore compare unequal.
     */
    public final JSONObject assignment;
    public final JSONObject runtimeBundle;
    public final BackendEntitlement entitlement;
    public final HaloRegionPreference regionPreference;

    public HaloSdpnSync(JSONObject assignment, JSONObject runtimeBundle, BackendEntitlement entitlement, HaloRegionPreference regionPreference) {
        this.assignment = assignment;
        this.runtimeBundle = runtimeBundle;
        this.entitlement = entitlement;
        this.regionPreference = regionPreference;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof HaloSdpnSync)) {
                return false;
            }

            HaloSdpnSync haloSdpnSync = (HaloSdpnSync) other;
            // Intrinsics.areEqual accepts nulls on either side, so a null entitlement or
            // preference only equals another null.
            if (!Intrinsics.areEqual(assignment, haloSdpnSync.assignment) || !Intrinsics.areEqual(runtimeBundle, haloSdpnSync.runtimeBundle) || !Intrinsics.areEqual(entitlement, haloSdpnSync.entitlement) || !Intrinsics.areEqual(regionPreference, haloSdpnSync.regionPreference)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // assignment and runtimeBundle are dereferenced and must be non-null. entitlement and
        // regionPreference may be null and then add 0. The full result is ((assignment*31 +
        // bundle)*31 + entitlement)*31 + preference.
        int hashCode = ((assignment.hashCode() * 31) + runtimeBundle.hashCode()) * 31;
        BackendEntitlement backendEntitlement = entitlement;
        int entitlementHash;
        if (backendEntitlement == null) {
            entitlementHash = 0;
        } else {
            entitlementHash = backendEntitlement.hashCode();
        }

        int n = (hashCode + entitlementHash) * 31;
        HaloRegionPreference haloRegionPreference = regionPreference;
        int preferenceHash;
        if (haloRegionPreference == null) {
            preferenceHash = 0;
        } else {
            preferenceHash = haloRegionPreference.hashCode();
        }

        return n + preferenceHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("HaloSdpnSync(assignment=");
        builder.append(assignment);
        builder.append(", runtimeBundle=");
        builder.append(runtimeBundle);
        builder.append(", entitlement=");
        builder.append(entitlement);
        builder.append(", regionPreference=");
        builder.append(regionPreference);
        builder.append(")");
        return builder.toString();
    }
}
