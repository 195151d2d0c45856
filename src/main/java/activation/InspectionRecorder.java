package activation;

import java.time.Instant;

import app.halo.BackendEntitlement;
import app.halo.HaloSdpnSync;
import app.halo.VerifiedDeviceEntitlementInspection;
import app.halo.session.Activation;

import clock.AllowedOrigins;
import clock.ContinuityCodec;
import clock.VerifiedEntitlement;

/**
 * Admission of an account-bound device: the device inspection must be current at the admission
 * time, be about this device and activation, and agree with the sync's entitlement; the last one
 * admitted is kept for the diagnostics.
 */
public final class InspectionRecorder {
    public static volatile VerifiedDeviceEntitlementInspection lastInspection;
    public static volatile Instant lastRecordedAt;

    private InspectionRecorder() {
    }

    public static void record(HaloSdpnSync sync, Activation activation, VerifiedDeviceEntitlementInspection inspection, Instant now) {
        // The server's observation time may run ahead of this device's clock by the allowed skew.
        if (inspection.observedAt == null || !AllowedOrigins.acceptsIssuedAt(inspection.observedAt, now)
                || inspection.expiresAt == null || !inspection.expiresAt.isAfter(now)) {
            throw new IllegalArgumentException("halo_entitlement_inspection_expired");
        }
        if (!inspection.activationSha256.equals(ContinuityCodec.sha256Text("activation\u0000" + activation.activationId))
                || !inspection.deviceSha256.equals(ContinuityCodec.sha256Text("device\u0000" + activation.deviceId))) {
            throw new IllegalArgumentException("halo_entitlement_inspection_mismatch");
        }
        BackendEntitlement entitlement = sync.entitlement;
        VerifiedEntitlement effective = inspection.effectiveEntitlement;
        if (entitlement != null && effective != null
                && (!entitlement.status.equals(effective.status) || !java.util.Objects.equals(entitlement.productId, effective.productId))) {
            throw new IllegalArgumentException("halo_entitlement_inspection_mismatch");
        }
        lastInspection = inspection;
        lastRecordedAt = now;
    }
}
