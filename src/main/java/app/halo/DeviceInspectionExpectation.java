/*
 * Immutable record of the values that a device entitlement inspection is expected to match:
 * request, deployment and tenant ids, the six ...Sha256 fields, the product id and the session
 * expiry. equals, hashCode and toString all walk the eleven fields in declaration order. Equality
 * therefore needs every field to match.
 */
package app.halo;

import androidx.activity.f_2;

import c4.i_2;

import java.time.Instant;

public final class DeviceInspectionExpectation {
    public final String requestId;
    public final String deploymentId;
    public final String tenantId;
    public final String accountSha256;
    public final String appAccountSubjectSha256;
    public final String sessionSha256;
    public final String deviceSha256;
    public final String activationSha256;
    public final String publicKeySha256;
    public final String productId;
    public final Instant sessionExpiresAt;

    /**
     * Only the six Sha256 fields are passed to i_2.e with their names; the ids, productId and
     * sessionExpiresAt are stored without that step.
     */
    public DeviceInspectionExpectation(String requestId, String deploymentId, String tenantId, String accountSha256, String appAccountSubjectSha256, String sessionSha256, String deviceSha256, String activationSha256, String publicKeySha256, String productId, Instant sessionExpiresAt) {
        i_2.e(accountSha256, "accountSha256");
        i_2.e(appAccountSubjectSha256, "appAccountSubjectSha256");
        i_2.e(sessionSha256, "sessionSha256");
        i_2.e(deviceSha256, "deviceSha256");
        i_2.e(activationSha256, "activationSha256");
        i_2.e(publicKeySha256, "publicKeySha256");
        this.requestId = requestId;
        this.deploymentId = deploymentId;
        this.tenantId = tenantId;
        this.accountSha256 = accountSha256;
        this.appAccountSubjectSha256 = appAccountSubjectSha256;
        this.sessionSha256 = sessionSha256;
        this.deviceSha256 = deviceSha256;
        this.activationSha256 = activationSha256;
        this.publicKeySha256 = publicKeySha256;
        this.productId = productId;
        this.sessionExpiresAt = sessionExpiresAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceInspectionExpectation)) {
            return false;
        }
        DeviceInspectionExpectation deviceInspectionExpectation = (DeviceInspectionExpectation) obj;
        // Compares in declaration order and stops at the first field that differs.
        return i_2.a(this.requestId, deviceInspectionExpectation.requestId) && i_2.a(this.deploymentId, deviceInspectionExpectation.deploymentId) && i_2.a(this.tenantId, deviceInspectionExpectation.tenantId) && i_2.a(this.accountSha256, deviceInspectionExpectation.accountSha256) && i_2.a(this.appAccountSubjectSha256, deviceInspectionExpectation.appAccountSubjectSha256) && i_2.a(this.sessionSha256, deviceInspectionExpectation.sessionSha256) && i_2.a(this.deviceSha256, deviceInspectionExpectation.deviceSha256) && i_2.a(this.activationSha256, deviceInspectionExpectation.activationSha256) && i_2.a(this.publicKeySha256, deviceInspectionExpectation.publicKeySha256) && i_2.a(this.productId, deviceInspectionExpectation.productId) && i_2.a(this.sessionExpiresAt, deviceInspectionExpectation.sessionExpiresAt);
    }

    @Override
    public final int hashCode() {
        // requestId and sessionExpiresAt have hashCode called on them directly, so both must be
        // non-null when hashed. The nine fields in between go through f_2.f with 31, and
        // sessionExpiresAt is added last without a further multiply by 31.
        return this.sessionExpiresAt.hashCode() + f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(this.requestId.hashCode() * 31, 31, this.deploymentId), 31, this.tenantId), 31, this.accountSha256), 31, this.appAccountSubjectSha256), 31, this.sessionSha256), 31, this.deviceSha256), 31, this.activationSha256), 31, this.publicKeySha256), 31, this.productId);
    }

    @Override
    public final String toString() {
        // The output includes all six Sha256 values in full, along with the ids and the expiry.
        StringBuilder builder = f_2.m("DeviceEntitlementInspectionExpectation(requestId=", this.requestId, ", deploymentId=", this.deploymentId, ", tenantId=");
        f_2.n(builder, this.tenantId, ", accountSha256=", this.accountSha256, ", appAccountSubjectSha256=");
        f_2.n(builder, this.appAccountSubjectSha256, ", sessionSha256=", this.sessionSha256, ", deviceSha256=");
        f_2.n(builder, this.deviceSha256, ", activationSha256=", this.activationSha256, ", publicKeySha256=");
        f_2.n(builder, this.publicKeySha256, ", productId=", this.productId, ", sessionExpiresAt=");
        builder.append(this.sessionExpiresAt);
        builder.append(")");
        return builder.toString();
    }
}
