/*
 * Holds one entitlement record as an immutable value: identity and ownership strings, a product
 * and a feature list, status and environment, three timestamps, a version number and an optional
 * device binding. equals compares every field, and hashCode folds the same fields in the same
 * order, nesting the binding's own equality and hash. Two records therefore match only when all
 * fifteen values agree, including the binding's fields. Fields compared with a direct equals call
 * must be non-null, while expiresAt, revokedAt and uatDeviceBinding hash as 0 when null.
 */
package clock;

import androidx.activity.f_2;

import runtime.Checks;

import java.time.Instant;
import java.util.ArrayList;

public final class VerifiedEntitlement {

    public final String entitlementId;

    public final String deploymentId;

    public final String tenantId;

    public final String subjectKind;

    public final String subjectId;

    public final String source;

    public final String productId;

    /**
     * The constructor stores the caller's ArrayList itself, so later changes to that list change
     * this record's equality and hash; List equality is order-sensitive, so ["a", "b"] and ["b",
     * "a"] differ.
     */
    public final ArrayList features;

    public final String status;

    public final String environment;

    /**
     * effectiveAt has equals called on it directly, so it must be set; Instant equality is exact
     * to the nanosecond, so two times a microsecond apart are unequal.
     */
    public final Instant effectiveAt;

    /**
     * May be null: hashCode counts a null here as 0, and the same holds for revokedAt and
     * uatDeviceBinding.
     */
    public final Instant expiresAt;

    public final Instant revokedAt;

    /**
     * Compared with == and hashed through Integer.hashCode, which returns the value itself, so
     * version 3 adds 3 before the next multiply by 31.
     */
    public final int version;

    public final VerifiedUatDeviceBinding uatDeviceBinding;

    public VerifiedEntitlement(String entitlementId, String deploymentId, String tenantId, String subjectKind, String subjectId, String source, String productId, ArrayList features, String status, String environment, Instant effectiveAt, Instant expiresAt, Instant revokedAt, int version, VerifiedUatDeviceBinding uatDeviceBinding) {
        this.entitlementId = entitlementId;
        this.deploymentId = deploymentId;
        this.tenantId = tenantId;
        this.subjectKind = subjectKind;
        this.subjectId = subjectId;
        this.source = source;
        this.productId = productId;
        this.features = features;
        this.status = status;
        this.environment = environment;
        this.effectiveAt = effectiveAt;
        this.expiresAt = expiresAt;
        this.revokedAt = revokedAt;
        this.version = version;
        this.uatDeviceBinding = uatDeviceBinding;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof VerifiedEntitlement) {
            VerifiedEntitlement other = (VerifiedEntitlement) obj;
            // Compares the eleven required fields first and stops at the first mismatch; an
            // argument that is not a VerifiedEntitlement, null included, falls through to false.
            if (this.entitlementId.equals(other.entitlementId) && this.deploymentId.equals(other.deploymentId) && this.tenantId.equals(other.tenantId) && this.subjectKind.equals(other.subjectKind) && this.subjectId.equals(other.subjectId) && this.source.equals(other.source) && this.productId.equals(other.productId) && this.features.equals(other.features) && this.status.equals(other.status) && this.environment.equals(other.environment) && this.effectiveAt.equals(other.effectiveAt) && Checks.areEqual(this.expiresAt, other.expiresAt) && Checks.areEqual(this.revokedAt, other.revokedAt) && this.version == other.version && Checks.areEqual(this.uatDeviceBinding, other.uatDeviceBinding)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Strings from entitlementId to productId are folded first, then features, status,
        // environment and effectiveAt; entitlementId has hashCode called on it directly, so a null
        // id makes hashing throw NullPointerException.
        int hash = f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(this.entitlementId.hashCode() * 31, 31, this.deploymentId), 31, this.tenantId), 31, this.subjectKind), 31, this.subjectId), 31, this.source), 31, this.productId);
        int hash2 = f_2.f(f_2.f((this.features.hashCode() + hash) * 31, 31, this.status), 31, this.environment);
        int hash3 = (this.effectiveAt.hashCode() + hash2) * 31;
        Instant expires = this.expiresAt;
        int hash4 = (hash3 + (expires == null ? 0 : expires.hashCode())) * 31;
        Instant revoked = this.revokedAt;
        int hash5 = (Integer.hashCode(this.version) + ((hash4 + (revoked == null ? 0 : revoked.hashCode())) * 31)) * 31;
        VerifiedUatDeviceBinding binding = this.uatDeviceBinding;
        return hash5 + (binding != null ? binding.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints every field, the nested binding through its own toString.
        StringBuilder sb = new StringBuilder("VerifiedEntitlement(entitlementId=");
        sb.append(this.entitlementId);
        sb.append(", deploymentId=");
        sb.append(this.deploymentId);
        sb.append(", tenantId=");
        sb.append(this.tenantId);
        sb.append(", subjectKind=");
        sb.append(this.subjectKind);
        sb.append(", subjectId=");
        sb.append(this.subjectId);
        sb.append(", source=");
        sb.append(this.source);
        sb.append(", productId=");
        sb.append(this.productId);
        sb.append(", features=");
        sb.append(this.features);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", environment=");
        sb.append(this.environment);
        sb.append(", effectiveAt=");
        sb.append(this.effectiveAt);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(", revokedAt=");
        sb.append(this.revokedAt);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", uatDeviceBinding=");
        sb.append(this.uatDeviceBinding);
        sb.append(')');
        return sb.toString();
    }
}
