/*
 * A value holding either a verified UAT receipt or a device-continuity result, using one set of
 * nullable fields with kind telling them apart. A field's meaning depends on kind. For kind 1,
 * deviceId holds the app-account-subject entry, signature holds the request entry and issuedAt
 * holds verified_at, so a field must be read through kind and not by its name.
 */
package app.halo.session;

import java.time.Instant;
import java.util.Objects;

/**
 * A verified UAT result, in one of two shapes (kind) that share the fields:
 * kind 0, a UAT receipt (HaloUtils.validateReceipt): the account, device, subscription, product,
 * platform, issuer, key id, signature and app version it names, issuedAt and expiresAt;
 * kind 1, a device-continuity result (DeviceContinuityTask): in the same order the account,
 * app account subject, session, device, activation, public key, challenge and request SHA-256s the
 * server bound, the client version it registered, verified_at (in issuedAt) and expires_at.
 */
public final class ContinuityResult {
    public final String accountId;
    public final String deviceId;
    public final String subscriptionId;
    public final String productId;
    public final String platform;
    public final String issuer;
    public final String keyId;
    public final String signature;
    public final String appVersion;
    public final Instant issuedAt;
    public final Instant expiresAt;
    /**
     * 0 for a receipt and 1 for a continuity result; the constructor accepts any int.
     */
    public final int kind;

    /**
     * No argument is checked, so every field except kind may be null.
     */
    public ContinuityResult(String accountId, String deviceId, String subscriptionId, String productId, String platform,
            String issuer, String keyId, String signature, String appVersion, Instant issuedAt, Instant expiresAt, int kind) {
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
        this.productId = productId;
        this.platform = platform;
        this.issuer = issuer;
        this.keyId = keyId;
        this.signature = signature;
        this.appVersion = appVersion;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContinuityResult)) {
            return false;
        }
        ContinuityResult that = (ContinuityResult) other;
        // Compares kind first and then every field with null-safe equality, so equal values under
        // different kinds never compare equal.
        return kind == that.kind && Objects.equals(accountId, that.accountId) && Objects.equals(deviceId, that.deviceId)
                && Objects.equals(subscriptionId, that.subscriptionId) && Objects.equals(productId, that.productId)
                && Objects.equals(platform, that.platform) && Objects.equals(issuer, that.issuer)
                && Objects.equals(keyId, that.keyId) && Objects.equals(signature, that.signature)
                && Objects.equals(appVersion, that.appVersion) && Objects.equals(issuedAt, that.issuedAt)
                && Objects.equals(expiresAt, that.expiresAt);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve values that equals compares.
        return Objects.hash(accountId, deviceId, subscriptionId, productId, platform, issuer, keyId, signature, appVersion,
                issuedAt, expiresAt, kind);
    }

    @Override
    public String toString() {
        // signature is left out of the text, although it takes part in equals and hashCode.
        return "ContinuityResult(kind=" + kind + ", accountId=" + accountId + ", deviceId=" + deviceId + ", subscriptionId="
                + subscriptionId + ", productId=" + productId + ", platform=" + platform + ", issuer=" + issuer
                + ", keyId=" + keyId + ", appVersion=" + appVersion + ", issuedAt=" + issuedAt + ", expiresAt=" + expiresAt + ")";
    }
}
