/*
 * Holds a device binding as an immutable value of eleven strings and one int version; a
 * VerifiedEntitlement may carry one, and its equality and hash then include this one's. equals
 * walks all twelve fields in declaration order and returns at the first mismatch, and hashCode
 * folds the same fields in the same order. toString prints all twelve verbatim under the class
 * name.
 */
package clock;

import androidx.activity.f_2;

import runtime.Checks;

public final class VerifiedUatDeviceBinding {

    /**
     * accountSha256 has hashCode called on it directly, so it must be non-null whenever this
     * object is hashed, for example when its entitlement is put in a HashSet.
     */
    public final String accountSha256;

    public final String appAccountSubjectSha256;

    public final String deviceSha256;

    public final String activationSha256;

    public final String publicKeySha256;

    public final String baseEntitlementId;

    /**
     * The only non-string field: it is compared with != and hashed through Integer.hashCode, which
     * returns the value itself, so version 2 adds 2 to the running hash.
     */
    public final int baseEntitlementVersion;

    public final String baseEntitlementSha256;

    public final String attestationId;

    public final String attestationSha256;

    public final String reason;

    /**
     * Like accountSha256, issuerSha256 has hashCode called on it directly, so it too must be
     * non-null for hashing; it is added to the running value as the final step.
     */
    public final String issuerSha256;

    public VerifiedUatDeviceBinding(String accountSha256, String appAccountSubjectSha256, String deviceSha256, String activationSha256, String publicKeySha256, String baseEntitlementId, int baseEntitlementVersion, String baseEntitlementSha256, String attestationId, String attestationSha256, String reason, String issuerSha256) {
        this.accountSha256 = accountSha256;
        this.appAccountSubjectSha256 = appAccountSubjectSha256;
        this.deviceSha256 = deviceSha256;
        this.activationSha256 = activationSha256;
        this.publicKeySha256 = publicKeySha256;
        this.baseEntitlementId = baseEntitlementId;
        this.baseEntitlementVersion = baseEntitlementVersion;
        this.baseEntitlementSha256 = baseEntitlementSha256;
        this.attestationId = attestationId;
        this.attestationSha256 = attestationSha256;
        this.reason = reason;
        this.issuerSha256 = issuerSha256;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifiedUatDeviceBinding)) {
            return false;
        }
        // Comparison follows declaration order, so the account value is checked first and the
        // issuer value last; an argument that is not a VerifiedUatDeviceBinding, null included,
        // gives false.
        VerifiedUatDeviceBinding other = (VerifiedUatDeviceBinding) obj;
        if (!Checks.areEqual(this.accountSha256, other.accountSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.appAccountSubjectSha256, other.appAccountSubjectSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.deviceSha256, other.deviceSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.activationSha256, other.activationSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.publicKeySha256, other.publicKeySha256)) {
            return false;
        }
        if (!Checks.areEqual(this.baseEntitlementId, other.baseEntitlementId)) {
            return false;
        }
        if (this.baseEntitlementVersion != other.baseEntitlementVersion) {
            return false;
        }
        if (!Checks.areEqual(this.baseEntitlementSha256, other.baseEntitlementSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.attestationId, other.attestationId)) {
            return false;
        }
        if (!Checks.areEqual(this.attestationSha256, other.attestationSha256)) {
            return false;
        }
        if (!Checks.areEqual(this.reason, other.reason)) {
            return false;
        }
        return Checks.areEqual(this.issuerSha256, other.issuerSha256);
    }

    @Override
    public final int hashCode() {
        int hash = f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(this.accountSha256.hashCode() * 31, 31, this.appAccountSubjectSha256), 31, this.deviceSha256), 31, this.activationSha256), 31, this.publicKeySha256), 31, this.baseEntitlementId);
        // The int version is mixed in between baseEntitlementId and baseEntitlementSha256,
        // matching its place in equals, so any reordering of fields must change both methods
        // together.
        int hash2 = f_2.f(f_2.f(f_2.f(f_2.f((Integer.hashCode(this.baseEntitlementVersion) + hash) * 31, 31, this.baseEntitlementSha256), 31, this.attestationId), 31, this.attestationSha256), 31, this.reason);
        return this.issuerSha256.hashCode() + hash2;
    }

    @Override
    public final String toString() {
        // Every field goes into the text as is, so logging this object writes all twelve values.
        StringBuilder sb = new StringBuilder("VerifiedUatDeviceBinding(accountSha256=");
        sb.append(this.accountSha256);
        sb.append(", appAccountSubjectSha256=");
        sb.append(this.appAccountSubjectSha256);
        sb.append(", deviceSha256=");
        sb.append(this.deviceSha256);
        sb.append(", activationSha256=");
        sb.append(this.activationSha256);
        sb.append(", publicKeySha256=");
        sb.append(this.publicKeySha256);
        sb.append(", baseEntitlementId=");
        sb.append(this.baseEntitlementId);
        sb.append(", baseEntitlementVersion=");
        sb.append(this.baseEntitlementVersion);
        sb.append(", baseEntitlementSha256=");
        sb.append(this.baseEntitlementSha256);
        sb.append(", attestationId=");
        sb.append(this.attestationId);
        sb.append(", attestationSha256=");
        sb.append(this.attestationSha256);
        sb.append(", reason=");
        sb.append(this.reason);
        sb.append(", issuerSha256=");
        sb.append(this.issuerSha256);
        sb.append(')');
        return sb.toString();
    }
}
