/*
 * Holds one entitlement record as reported by the backend: its status, product, optional expiry,
 * activation, source, feature list and an optional verified UAT device binding. Instances are
 * immutable value objects. equals, hashCode and toString all cover the same seven fields in the
 * same order, so two records compare equal only when every field matches.
 */
package app.halo;

import androidx.activity.f_2;

import c4.i_2;

import clock.VerifiedUatDeviceBinding;

import java.time.Instant;
import java.util.List;

public final class BackendEntitlement {
    public final String activationId;
    /**
     * Raw list kept exactly as given, so both its contents and its order take part in equals and
     * hashCode.
     */
    public final List features;
    public final Instant expiresAt;
    public final String productId;
    public final String source;
    public final String status;
    /**
     * Optional; a null binding contributes 0 to hashCode and prints as null.
     */
    public final VerifiedUatDeviceBinding uatDeviceBinding;

    public BackendEntitlement(String status, String productId, Instant expiresAt, String activationId, String source, List features, VerifiedUatDeviceBinding uatDeviceBinding) {
        i_2.e(features, "features");
        this.status = status;
        this.productId = productId;
        this.expiresAt = expiresAt;
        this.activationId = activationId;
        this.source = source;
        this.features = features;
        this.uatDeviceBinding = uatDeviceBinding;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BackendEntitlement)) {
            return false;
        }
        BackendEntitlement backendEntitlement = (BackendEntitlement) obj;
        return i_2.a(this.status, backendEntitlement.status) && i_2.a(this.productId, backendEntitlement.productId) && i_2.a(this.expiresAt, backendEntitlement.expiresAt) && i_2.a(this.activationId, backendEntitlement.activationId) && i_2.a(this.source, backendEntitlement.source) && i_2.a(this.features, backendEntitlement.features) && i_2.a(this.uatDeviceBinding, backendEntitlement.uatDeviceBinding);
    }

    @Override
    public final int hashCode() {
        // status must be non-null here because its hashCode is called directly, while expiresAt
        // and uatDeviceBinding may be null and then add 0. Each step multiplies the running value
        // by 31 before adding the next field, so reordering fields changes the result.
        int statusHash = f_2.f(this.status.hashCode() * 31, 31, this.productId);
        Instant instant = this.expiresAt;
        int hashCode = (this.features.hashCode() + f_2.f(f_2.f((statusHash + (instant == null ? 0 : instant.hashCode())) * 31, 31, this.activationId), 31, this.source)) * 31;
        VerifiedUatDeviceBinding verifiedUatDeviceBinding = this.uatDeviceBinding;
        return hashCode + (verifiedUatDeviceBinding != null ? verifiedUatDeviceBinding.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder builder = f_2.m("BackendVerifiedEntitlement(status=", this.status, ", productId=", this.productId, ", expiresAt=");
        builder.append(this.expiresAt);
        builder.append(", activationId=");
        builder.append(this.activationId);
        builder.append(", source=");
        builder.append(this.source);
        builder.append(", features=");
        builder.append(this.features);
        builder.append(", uatDeviceBinding=");
        builder.append(this.uatDeviceBinding);
        builder.append(")");
        return builder.toString();
    }
}
