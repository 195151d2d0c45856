/*
 * Holds a verified deployment in final fields: DeploymentVerifier.verifyDeployment builds it from
 * signed document fields, and the rest of the app reads its URLs, tenant, signing key id and
 * verification key. equals compares every field, the key by content, while hashCode uses only a
 * subset; equal objects agree on that subset, so the two stay consistent. toString leaves out the
 * key, most URLs, features and metadata.
 */
package clock;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A deployment descriptor whose signature DeploymentVerifier.verifyDeployment has checked against
 * the trusted deployment key. It names the backend's URLs, the tenant, the key that signs every
 * envelope of this deployment (verificationKey, under signingKeyId) and, for a deployment bound
 * to one account, that account's id.
 */
public final class Deployment {
    public final String deploymentId;
    public final String tenantId;
    public final String issuer;
    public final String signingKeyId;
    /** Raw 32-byte Ed25519 public key that verifies this deployment's envelopes and tickets. */
    public final byte[] verificationKey;
    public final String baseUrl;
    public final String accountUrl;
    public final String managementBaseUrl;
    /** The device sync URL (device_sync_url). */
    public final String deviceSyncUrl;
    /** Base URL of the empirical validation endpoints; each request appends "/<endpoint>". */
    public final String empiricalPath;
    /** URL that takes protection evidence. */
    public final String protectionPath;
    /** Set only for a deployment bound to one account; null otherwise. */
    public final String accountId;
    /**
     * Feature names; verifyDeployment passes a copy of the document's list in which every entry
     * has been checked to be a string, and the activity looks for entries such as
     * uat_device_entitlement.
     */
    public final List features;
    /**
     * Document metadata as verifyDeployment got it; the activity reads the Play product ids from
     * its subscription_products entry.
     */
    public final Map metadata;
    public final Instant issuedAt;
    public final Instant expiresAt;

    public Deployment(String deploymentId, String tenantId, String issuer, String signingKeyId, byte[] verificationKey,
            String baseUrl, String accountUrl, String managementBaseUrl, String deviceSyncUrl, String empiricalPath,
            String protectionPath, String accountId, List features, Map metadata, Instant issuedAt, Instant expiresAt) {
        this.deploymentId = deploymentId;
        this.tenantId = tenantId;
        this.issuer = issuer;
        this.signingKeyId = signingKeyId;
        // The array is stored as given; verifyDeployment hands in a clone of its trusted key, so
        // the caller's array is not shared.
        this.verificationKey = verificationKey;
        this.baseUrl = baseUrl;
        this.accountUrl = accountUrl;
        this.managementBaseUrl = managementBaseUrl;
        this.deviceSyncUrl = deviceSyncUrl;
        this.empiricalPath = empiricalPath;
        this.protectionPath = protectionPath;
        this.accountId = accountId;
        this.features = features;
        this.metadata = metadata;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Deployment)) {
            return false;
        }
        Deployment that = (Deployment) other;
        // The key compares by content, so two fetches of the same signed document are equal.
        return deploymentId.equals(that.deploymentId) && tenantId.equals(that.tenantId)
                && issuer.equals(that.issuer) && signingKeyId.equals(that.signingKeyId)
                && Arrays.equals(verificationKey, that.verificationKey) && baseUrl.equals(that.baseUrl)
                && accountUrl.equals(that.accountUrl) && managementBaseUrl.equals(that.managementBaseUrl)
                && deviceSyncUrl.equals(that.deviceSyncUrl) && empiricalPath.equals(that.empiricalPath)
                && protectionPath.equals(that.protectionPath) && Objects.equals(accountId, that.accountId)
                && features.equals(that.features) && metadata.equals(that.metadata)
                && issuedAt.equals(that.issuedAt) && expiresAt.equals(that.expiresAt);
    }

    @Override
    public int hashCode() {
        // Seven fields feed the hash; equal objects share them, so hash-based maps work, and
        // deployments that differ only in the other fields share a bucket but still compare
        // unequal.
        return Objects.hash(deploymentId, tenantId, signingKeyId, Arrays.hashCode(verificationKey), baseUrl, accountId, issuedAt);
    }

    @Override
    public String toString() {
        return "HaloDeployment(deploymentId=" + deploymentId + ", tenantId=" + tenantId + ", baseUrl=" + baseUrl
                + ", accountId=" + accountId + ", expiresAt=" + expiresAt + ")";
    }
}
