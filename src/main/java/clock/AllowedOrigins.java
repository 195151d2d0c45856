/*
 * Groups static rules the deployment checks share: a fixed set of https origins, a clock-skew
 * limit, and predicates over a Deployment, an Activation and pairs of instants. Nothing here holds
 * state and the class cannot be instantiated.
 */
package clock;

import app.halo.session.Activation;

import java.time.Instant;
import java.util.Set;

/**
 * Origin and time rules shared by the deployment checks.
 */
public final class AllowedOrigins {
    /** The app's own https origins; a passkey relying party must be one of them. */
    public static final Set<String> origins = Set.of(
            "https://vpn.example",
            "https://account-portal.example",
            "https://uat.examplecorp.example");

    /** How far a server's issued_at may run ahead of this device's clock. */
    public static final long MAX_CLOCK_SKEW_SECONDS = 60L;

    private AllowedOrigins() {
    }

    /** True when the deployment serves one account only. */
    public static boolean isAccountBound(Deployment deployment) {
        // A null accountId is what DeploymentVerifier stores when the document carries no
        // account_id.
        return deployment.accountId != null;
    }

    /** An account-bound deployment or activation needs a current account session to connect. */
    public static boolean requiresAccountSession(Deployment deployment, Activation activation) {
        return isAccountBound(deployment) || activation.accountBinding != null;
    }

    /** True when first is at or before second. */
    public static boolean isNotAfter(Instant first, Instant second) {
        return !first.isAfter(second);
    }

    /** An issued_at is accepted up to MAX_CLOCK_SKEW_SECONDS ahead of now. */
    public static boolean acceptsIssuedAt(Instant issuedAt, Instant now) {
        // With the 60 s limit and now at second 1000, an issued_at at second 1060 passes and one
        // at 1061 fails; any past issued_at passes.
        return !issuedAt.isAfter(now.plusSeconds(MAX_CLOCK_SKEW_SECONDS));
    }
}
