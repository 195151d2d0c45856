/*
 * Carries the refresh capability of one running session as six public final fields, set once by
 * the constructor and never changed afterwards.
 */
package account;

import java.time.Instant;

/**
 * What the management channel needs to refresh the running SDPN session at the provider: the
 * refresh capability issued with the session (its id, endpoint, the endpoint's leaf certificate
 * pin, the secret and its expiry).
 */
public final class DeploymentState {
    public final String sessionId;
    public final String capabilityId;
    /** {managementBaseUrl}/api/halo/sdpn/provider-refresh of the deployment that issued it. */
    public final String endpoint;
    /** Lowercase hex SHA-256 of the management server's leaf certificate. */
    public final String tlsSha256;
    /** Unpadded base64url of the 32-byte refresh secret. */
    public final String secret;
    public final Instant expiresAt;

    /**
     * Stores its arguments as given, with no checks, so null values or an expiry already in the
     * past are kept as they are.
     */
    public DeploymentState(String sessionId, String capabilityId, String endpoint, String tlsSha256, String secret,
            Instant expiresAt) {
        this.sessionId = sessionId;
        this.capabilityId = capabilityId;
        this.endpoint = endpoint;
        this.tlsSha256 = tlsSha256;
        this.secret = secret;
        this.expiresAt = expiresAt;
    }

    /**
     * Prints the ids, endpoint and expiry only, so a logged instance shows neither the secret nor
     * the tlsSha256 certificate pin.
     */
    @Override
    public String toString() {
        // The secret is left out.
        return "DeploymentState(sessionId=" + sessionId + ", capabilityId=" + capabilityId + ", endpoint=" + endpoint
                + ", expiresAt=" + expiresAt + ")";
    }
}
