/*
 * Pairs a HaloRegionSettings with a BackendEntitlement as one value. equals, hashCode and toString
 * cover both fields.
 */
package app.halo;

import kotlin.jvm.internal.Intrinsics;

public final class VerifiedHaloRegionSettings {
    public final HaloRegionSettings settings;
    public final BackendEntitlement entitlement;

    public VerifiedHaloRegionSettings(HaloRegionSettings settings, BackendEntitlement entitlement) {
        this.settings = settings;
        this.entitlement = entitlement;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof VerifiedHaloRegionSettings)) {
                return false;
            }

            VerifiedHaloRegionSettings verifiedHaloRegionSettings = (VerifiedHaloRegionSettings) other;
            // Intrinsics.areEqual accepts nulls, so equals works even when a field is null.
            if (!Intrinsics.areEqual(settings, verifiedHaloRegionSettings.settings) || !Intrinsics.areEqual(entitlement, verifiedHaloRegionSettings.entitlement)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced, so hashCode needs a non-null settings and entitlement,
        // unlike HaloSdpnSync, which allows a null entitlement. The result is settings*31 +
        // entitlement.
        return entitlement.hashCode() + (settings.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("VerifiedHaloRegionSettings(settings=");
        builder.append(settings);
        builder.append(", entitlement=");
        builder.append(entitlement);
        builder.append(")");
        return builder.toString();
    }
}
