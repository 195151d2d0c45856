/*
 * Immutable record of one entitlement check, built by AccountSession.checkEntitlement and
 * createActivation. As a FlowStage, the same object can be both the flow's stage and its
 * activation. No field is null-checked, and checkEntitlement always leaves continuity null.
 */
package app.halo.session;

import app.halo.BackendEntitlement;

import clock.Deployment;

/**
 * The checked state of an account's activation: which session and activation were checked on which
 * deployment, and the signed entitlement the backend reported for them (null when it reported
 * none). continuity is the device-continuity result a UAT entitlement was issued on, else null.
 */
public final class AccountActivation implements FlowStage {
    public final Session session;
    public final Deployment deployment;
    public final Activation activation;
    public final BackendEntitlement entitlement;
    public final ContinuityResult continuity;

    public AccountActivation(Session session, Deployment deployment, Activation activation, BackendEntitlement entitlement,
            ContinuityResult continuity) {
        this.session = session;
        this.deployment = deployment;
        this.activation = activation;
        this.entitlement = entitlement;
        this.continuity = continuity;
    }
}
