/*
 * Records the result of one device entitlement inspection. It holds a disposition string, the base
 * entitlement it was checked against (id, version and SHA-256 string), the provider and effective
 * VerifiedEntitlement values, six SHA-256 strings tied to the account, app account subject,
 * session, device, activation and public key, and the instants when it was observed and when it
 * expires. The constructor only copies values and checks that six of them are non-null. Everything
 * else about the record is field-wise equality, hashing and printing.
 */
package app.halo;

import java.time.Instant;

import kotlin.jvm.internal.Intrinsics;
import clock.VerifiedEntitlement;

public final class VerifiedDeviceEntitlementInspection {
    public final String disposition;
    public final String baseEntitlementId;
    public final int baseEntitlementVersion;
    public final String baseEntitlementSha256;
    public final VerifiedEntitlement providerEntitlement;
    public final VerifiedEntitlement effectiveEntitlement;
    public final String accountSha256;
    public final String appAccountSubjectSha256;
    public final String sessionSha256;
    public final String deviceSha256;
    public final String activationSha256;
    public final String publicKeySha256;
    public final Instant observedAt;
    public final Instant expiresAt;

    public VerifiedDeviceEntitlementInspection(String disposition, String baseEntitlementId, int baseEntitlementVersion, String baseEntitlementSha256, VerifiedEntitlement providerEntitlement, VerifiedEntitlement effectiveEntitlement, String accountSha256, String appAccountSubjectSha256, String sessionSha256, String deviceSha256, String activationSha256, String publicKeySha256, Instant observedAt, Instant expiresAt) {
        // Only the six hash strings are checked here, and a null one makes checkNotNullParameter
        // throw before any field is set. The other fields are stored without checks.
        Intrinsics.checkNotNullParameter(accountSha256, "accountSha256");
        Intrinsics.checkNotNullParameter(appAccountSubjectSha256, "appAccountSubjectSha256");
        Intrinsics.checkNotNullParameter(sessionSha256, "sessionSha256");
        Intrinsics.checkNotNullParameter(deviceSha256, "deviceSha256");
        Intrinsics.checkNotNullParameter(activationSha256, "activationSha256");
        Intrinsics.checkNotNullParameter(publicKeySha256, "publicKeySha256");

        this.disposition = disposition;
        this.baseEntitlementId = baseEntitlementId;
        this.baseEntitlementVersion = baseEntitlementVersion;
        this.baseEntitlementSha256 = baseEntitlementSha256;
        this.providerEntitlement = providerEntitlement;
        this.effectiveEntitlement = effectiveEntitlement;
        this.accountSha256 = accountSha256;
        this.appAccountSubjectSha256 = appAccountSubjectSha256;
        this.sessionSha256 = sessionSha256;
        this.deviceSha256 = deviceSha256;
        this.activationSha256 = activationSha256;
        this.publicKeySha256 = publicKeySha256;
        this.observedAt = observedAt;
        this.expiresAt = expiresAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof VerifiedDeviceEntitlementInspection)) {
                return false;
            }

            VerifiedDeviceEntitlementInspection verifiedDeviceEntitlementInspection = (VerifiedDeviceEntitlementInspection) other;
            // Compares fields in declaration order with null-tolerant Intrinsics.areEqual and
            // stops at the first difference. baseEntitlementVersion is compared as an int. The
            // VerifiedEntitlement values and Instants use their own equals, so two Instants for
            // the same moment count as equal.
            if (!Intrinsics.areEqual(disposition, verifiedDeviceEntitlementInspection.disposition) || !Intrinsics.areEqual(baseEntitlementId, verifiedDeviceEntitlementInspection.baseEntitlementId) || baseEntitlementVersion != verifiedDeviceEntitlementInspection.baseEntitlementVersion || !Intrinsics.areEqual(baseEntitlementSha256, verifiedDeviceEntitlementInspection.baseEntitlementSha256) || !Intrinsics.areEqual(providerEntitlement, verifiedDeviceEntitlementInspection.providerEntitlement) || !Intrinsics.areEqual(effectiveEntitlement, verifiedDeviceEntitlementInspection.effectiveEntitlement) || !Intrinsics.areEqual(accountSha256, verifiedDeviceEntitlementInspection.accountSha256) || !Intrinsics.areEqual(appAccountSubjectSha256, verifiedDeviceEntitlementInspection.appAccountSubjectSha256) || !Intrinsics.areEqual(sessionSha256, verifiedDeviceEntitlementInspection.sessionSha256) || !Intrinsics.areEqual(deviceSha256, verifiedDeviceEntitlementInspection.deviceSha256) || !Intrinsics.areEqual(activationSha256, verifiedDeviceEntitlementInspection.activationSha256) || !Intrinsics.areEqual(publicKeySha256, verifiedDeviceEntitlementInspection.publicKeySha256) || !Intrinsics.areEqual(observedAt, verifiedDeviceEntitlementInspection.observedAt) || !Intrinsics.areEqual(expiresAt, verifiedDeviceEntitlementInspection.expiresAt)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Combines every field from equals in declaration order, from disposition first to
        // expiresAt last, with a multiplier of 31 between steps. This keeps it consistent with
        // equals. The nested androidx.activity.f_2.f calls each take the running total, 31 and the
        // next string field. disposition, providerEntitlement, effectiveEntitlement, observedAt
        // and expiresAt are dereferenced directly, so hashCode needs them non-null even though the
        // constructor does not check them. Changing the field order changes the hash values
        // produced.
        return expiresAt.hashCode() + ((observedAt.hashCode() + androidx.activity.f_2.f(androidx.activity.f_2.f(androidx.activity.f_2.f(androidx.activity.f_2.f(androidx.activity.f_2.f(androidx.activity.f_2.f((effectiveEntitlement.hashCode() + ((providerEntitlement.hashCode() + androidx.activity.f_2.f((Integer.hashCode(baseEntitlementVersion) + androidx.activity.f_2.f(disposition.hashCode() * 31, 31, baseEntitlementId)) * 31, 31, baseEntitlementSha256)) * 31)) * 31, 31, accountSha256), 31, appAccountSubjectSha256), 31, sessionSha256), 31, deviceSha256), 31, activationSha256), 31, publicKeySha256)) * 31);
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order, hash strings and timestamps included.
        StringBuilder builder = new StringBuilder("VerifiedDeviceEntitlementInspection(disposition=");
        builder.append(disposition);
        builder.append(", baseEntitlementId=");
        builder.append(baseEntitlementId);
        builder.append(", baseEntitlementVersion=");
        builder.append(baseEntitlementVersion);
        builder.append(", baseEntitlementSha256=");
        builder.append(baseEntitlementSha256);
        builder.append(", providerEntitlement=");
        builder.append(providerEntitlement);
        builder.append(", effectiveEntitlement=");
        builder.append(effectiveEntitlement);
        builder.append(", accountSha256=");
        builder.append(accountSha256);
        builder.append(", appAccountSubjectSha256=");
        builder.append(appAccountSubjectSha256);
        builder.append(", sessionSha256=");
        builder.append(sessionSha256);
        builder.append(", deviceSha256=");
        builder.append(deviceSha256);
        builder.append(", activationSha256=");
        builder.append(activationSha256);
        builder.append(", publicKeySha256=");
        builder.append(publicKeySha256);
        builder.append(", observedAt=");
        builder.append(observedAt);
        builder.append(", expiresAt=");
        builder.append(expiresAt);
        builder.append(")");
        return builder.toString();
    }
}
