/*
 * Immutable value of the entitlement an activation is bound to. Construction rejects a null in any
 * of the five fields with a NullPointerException whose message names that field.
 */
package app.halo.session;

import java.util.Objects;

/**
 * The account entitlement an activation is bound to (account_entitlement in the activation the
 * backend returns and in the stored activation JSON).
 */
public final class AccountEntitlement {
    public final String entitlementId;
    public final String deploymentId;
    public final String accountSha256;
    public final String source;
    public final String environment;

    public AccountEntitlement(String entitlementId, String deploymentId, String accountSha256, String source, String environment) {
        // The checks run in field order, so when several fields are null the first one listed is
        // the one reported.
        this.entitlementId = Objects.requireNonNull(entitlementId, "entitlementId");
        this.deploymentId = Objects.requireNonNull(deploymentId, "deploymentId");
        this.accountSha256 = Objects.requireNonNull(accountSha256, "accountSha256");
        this.source = Objects.requireNonNull(source, "source");
        this.environment = Objects.requireNonNull(environment, "environment");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountEntitlement)) {
            return false;
        }
        AccountEntitlement that = (AccountEntitlement) other;
        // All five fields must match: the same entitlementId under a different environment or
        // source is a different entitlement.
        return entitlementId.equals(that.entitlementId) && deploymentId.equals(that.deploymentId)
                && accountSha256.equals(that.accountSha256) && source.equals(that.source) && environment.equals(that.environment);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hashes, as
        // HashMap and HashSet require.
        return Objects.hash(entitlementId, deploymentId, accountSha256, source, environment);
    }

    @Override
    public String toString() {
        // Prints every field verbatim, accountSha256 included, so this text reaches logs exactly
        // as stored.
        return "AccountEntitlement(entitlementId=" + entitlementId + ", deploymentId=" + deploymentId
                + ", accountSha256=" + accountSha256 + ", source=" + source + ", environment=" + environment + ")";
    }
}
