/*
 * Pairs an optional VerifiedDeviceEntitlementInspection with the HaloSdpnSync it goes with. equals
 * is field-wise and accepts nulls. hashCode treats only inspection as nullable.
 */
package app.halo;

import kotlin.jvm.internal.Intrinsics;

public final class VerifiedDeviceEntitlementAdmission {
    public final VerifiedDeviceEntitlementInspection inspection;
    public final HaloSdpnSync sync;

    public VerifiedDeviceEntitlementAdmission(VerifiedDeviceEntitlementInspection inspection, HaloSdpnSync sync) {
        this.inspection = inspection;
        this.sync = sync;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof VerifiedDeviceEntitlementAdmission)) {
                return false;
            }

            VerifiedDeviceEntitlementAdmission verifiedDeviceEntitlementAdmission = (VerifiedDeviceEntitlementAdmission) other;
            if (!Intrinsics.areEqual(inspection, verifiedDeviceEntitlementAdmission.inspection) || !Intrinsics.areEqual(sync, verifiedDeviceEntitlementAdmission.sync)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        VerifiedDeviceEntitlementInspection verifiedDeviceEntitlementInspection = inspection;

        int hashCode = verifiedDeviceEntitlementInspection == null ? 0 : verifiedDeviceEntitlementInspection.hashCode();
        // A null inspection contributes 0. sync is dereferenced and must be non-null. The result
        // is inspection*31 + sync.
        return sync.hashCode() + (hashCode * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("VerifiedDeviceEntitlementAdmission(inspection=");
        builder.append(inspection);
        builder.append(", sync=");
        builder.append(sync);
        builder.append(")");
        return builder.toString();
    }
}
