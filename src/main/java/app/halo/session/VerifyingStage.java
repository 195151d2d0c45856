/*
 * Marks the flow as checking the entitlement of session on deployment.
 */
package app.halo.session;

import java.util.Objects;

import clock.Deployment;

/** The session's entitlement is being checked on this deployment. */
public final class VerifyingStage implements FlowStage {
    public final Session session;
    public final Deployment deployment;

    public VerifyingStage(Session session, Deployment deployment) {
        this.session = session;
        // The deployment is required here, unlike in AwaitingCodeStage, while session is not
        // checked.
        this.deployment = Objects.requireNonNull(deployment, "deployment");
    }
}
