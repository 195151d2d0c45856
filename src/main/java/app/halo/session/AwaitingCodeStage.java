/*
 * Carries the freshly signed-in session and its deployment as a FlowStage, checking neither for
 * null; having no equals, it is matched by identity.
 */
package app.halo.session;

import clock.Deployment;

/** A sign-in returned this session for this deployment; the device's activation is still to come. */
public final class AwaitingCodeStage implements FlowStage {
    public final Session session;
    public final Deployment deployment;

    public AwaitingCodeStage(Session session, Deployment deployment) {
        this.session = session;
        this.deployment = deployment;
    }
}
