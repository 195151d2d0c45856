/*
 * An immutable value for one account session, built from backend JSON and round-tripped through
 * SessionStore. The short constructor leaves message, deploymentId, productId and provider null,
 * and the long one fills them. The first five fields are required to be non-null and the rest are
 * optional. Equality covers all ten fields, the token included.
 */
package app.halo.session;

import java.time.Instant;
import java.util.Objects;

/**
 * The signed-in account session (the function references name its JVM class
 * com.lightningflow.halo.account.HaloAccountSession). HaloSupportUtils.parseSession builds it from
 * the backend's session JSON: bearer_token, tenant_id, account_id, app_account_token, expires_at
 * and the optional session_id; ApiClient adds the deployment_id and product_id that the backend scoped
 * the session to, and the provider (the sign-in method) that made it. token is the bearer token of
 * every account request.
 */
public final class Session {
    /**
     * SessionStore keeps this as bearer_token inside its encrypted JSON.
     */
    public final String token;
    public final String tenantId;
    public final String accountId;
    /** The app account token: the account's subject towards Play Billing and the device proofs. */
    public final String appAccountSubject;
    /**
     * SessionStore writes this as its ISO-8601 text and parses it back with Instant.parse; nothing
     * here compares it with the clock.
     */
    public final Instant expiresAt;
    /** Null when the backend gave no session_id. */
    public final String sessionId;
    /** A notice the backend attached to the session, or null (kept after the account is deleted). */
    public final String message;
    /** The deployment and the product the backend scoped the session to (null only before ApiClient adds them). */
    public final String deploymentId;
    public final String productId;
    /** The sign-in method that made the session, as the backend names it (null only before ApiClient adds it). */
    public final String provider;

    /**
     * Builds the parsed backend session before ApiClient adds scope and provider, with message
     * null as well.
     */
    public Session(String token, String tenantId, String accountId, String appAccountSubject, Instant expiresAt, String sessionId) {
        this(token, tenantId, accountId, appAccountSubject, expiresAt, sessionId, null, null, null, null);
    }

    public Session(String token, String tenantId, String accountId, String appAccountSubject, Instant expiresAt, String sessionId,
            String message, String deploymentId, String productId, String provider) {
        // Each of the first five arguments throws NullPointerException naming the field when null.
        this.token = Objects.requireNonNull(token, "token");
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
        this.accountId = Objects.requireNonNull(accountId, "accountId");
        this.appAccountSubject = Objects.requireNonNull(appAccountSubject, "appAccountSubject");
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        // The remaining five are kept as given, null included.
        this.sessionId = sessionId;
        this.message = message;
        this.deploymentId = deploymentId;
        this.productId = productId;
        this.provider = provider;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Session)) {
            return false;
        }
        Session that = (Session) other;
        // A renewed token or a changed expiry makes two sessions of the same account unequal.
        return token.equals(that.token) && tenantId.equals(that.tenantId) && accountId.equals(that.accountId)
                && appAccountSubject.equals(that.appAccountSubject) && expiresAt.equals(that.expiresAt)
                && Objects.equals(sessionId, that.sessionId) && Objects.equals(message, that.message)
                && Objects.equals(deploymentId, that.deploymentId) && Objects.equals(productId, that.productId)
                && Objects.equals(provider, that.provider);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, the token included.
        return Objects.hash(token, tenantId, accountId, appAccountSubject, expiresAt, sessionId, message, deploymentId, productId, provider);
    }

    /** The bearer token is left out, so a logged session does not leak it. */
    @Override
    public String toString() {
        // Besides the token, appAccountSubject, message, deploymentId, productId and provider are
        // also left out of the text.
        return "Session(tenantId=" + tenantId + ", accountId=" + accountId + ", expiresAt=" + expiresAt
                + ", sessionId=" + sessionId + ")";
    }
}
