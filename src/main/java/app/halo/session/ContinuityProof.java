/*
 * Gathers the session, deployment, activation and verified result of one continuity step into a
 * single FlowStage. The fields are final and unchecked for null, and with no equals the stage is
 * matched by identity.
 */
package app.halo.session;

import clock.Deployment;

/**
 * A prepared UAT device-continuity proof: the server verified that this device, with this
 * activation, continues the account's earlier device (result). Continuing from it
 * (AccountSession.createActivation) asks for the UAT entitlement.
 */
public final class ContinuityProof implements FlowStage {
    public final Session session;
    public final Deployment deployment;
    public final Activation activation;
    public final ContinuityResult result;

    public ContinuityProof(Session session, Deployment deployment, Activation activation, ContinuityResult result) {
        this.session = session;
        this.deployment = deployment;
        this.activation = activation;
        this.result = result;
    }
}
