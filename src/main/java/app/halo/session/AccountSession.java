/*
 * Drives one sign-in through its stages. begin checks the session and enters AwaitingCodeStage;
 * checkEntitlement syncs and returns a result without storing it; prepareContinuityProof and
 * createActivation form the UAT two-step path, which ends with the created activation as the
 * stage. Only begin sets session and deployment, and checkEntitlement and prepareContinuityProof
 * fail with halo_account_flow_not_current for any other session. Fields are volatile for
 * cross-thread reads, and writes that must be seen together happen under this object's monitor.
 */
package app.halo.session;

import java.time.Instant;

import account.SessionMissingException;

import app.halo.ApiClient;
import app.halo.HaloSdpnSync;
import app.halo.VerifiedDeviceEntitlementInspection;
import app.halo.account.EntitlementUtils;
import app.halo.common.HaloSupportUtils;

import clock.Deployment;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * One sign-in's account flow (the activity's activeFlow): the session a sign-in produced, the
 * deployment it belongs to, and the stage the flow has reached. Its steps run on background
 * threads; the activity applies their results only while it still holds this flow and the flow
 * still holds the result (compared by reference).
 *
 * The backend steps are handed in by the activity: continuity, entitlementCheck and accountSync are
 * DeviceContinuityTask kinds 0, 1 and 2; onVerified is told (session, deployment) when a sign-in's
 * session has been accepted (SqliteEventStoreWork in its onResult role, which puts the session on
 * screen).
 */
public final class AccountSession {
    /**
     * Replaced by each step; createActivation compares it by reference to tell whether another
     * step moved it meanwhile.
     */
    public volatile FlowStage stage;
    /** The last checked activation state, set when the activation flow finishes (AccountFlow.finish). */
    public volatile AccountActivation activation;
    public volatile Session session;
    public volatile Deployment deployment;

    private final ApiClient api;
    private final Function3 continuity;
    private final Function3 entitlementCheck;
    private final Function3 accountSync;
    private final Function2 onVerified;

    public AccountSession(ApiClient api, Function3 continuity, Function3 entitlementCheck, Function3 accountSync, Function2 onVerified) {
        this.api = api;
        this.continuity = continuity;
        this.entitlementCheck = entitlementCheck;
        this.accountSync = accountSync;
        this.onVerified = onVerified;
    }

    /**
     * Takes a sign-in's session for deployment: it must be current and belong to the deployment's
     * tenant. The flow then awaits the device's activation (AwaitingCodeStage) and onVerified is told.
     */
    public void begin(Session session, Deployment deployment) {
        // A session whose expiresAt is now or earlier is refused; both checks run before any state
        // changes, so a refused session leaves the previous flow intact.
        if (!session.expiresAt.isAfter(Instant.now())) {
            throw new SessionMissingException("halo_account_session_expired");
        }
        if (!session.tenantId.equals(deployment.tenantId)) {
            throw new IllegalArgumentException("halo_account_session_invalid");
        }
        // The four fields are replaced together under the lock. Clearing activation keeps a later
        // proof from using an activation that was checked for the previous session.
        synchronized (this) {
            this.session = session;
            this.deployment = deployment;
            this.activation = null;
            this.stage = new AwaitingCodeStage(session, deployment);
        }
        // onVerified runs outside the lock, after the new session and stage are already visible.
        onVerified.invoke(session, deployment);
    }

    /**
     * Checks what the backend reports for this session's activation (an account sync). The result
     * carries the entitlement as reported, active or not; a failed request throws.
     */
    public AccountActivation checkEntitlement(Session session, Activation activation) {
        Deployment deployment = requireDeployment(session);
        // Set without the lock and before the sync, so the stage stays VerifyingStage when the
        // sync fails.
        this.stage = new VerifyingStage(session, deployment);
        HaloSdpnSync sync;
        try {
            sync = (HaloSdpnSync) accountSync.invoke(deployment, activation, session);
        } catch (RuntimeException e) {
            // Every runtime failure of the sync is converted here, so callers see only what
            // toEntitlementException returns.
            throw HaloSupportUtils.toEntitlementException(e);
        }
        // The result is not stored on the flow; continuity is null because no proof was made.
        return new AccountActivation(session, deployment, activation, sync.entitlement, null);
    }

    /**
     * UAT "Prepare": proves this device's continuity for the checked activation and makes the proof
     * the flow's stage.
     */
    public ContinuityProof prepareContinuityProof() {
        Session session = this.session;
        Deployment deployment = requireDeployment(session);
        AccountActivation checked = this.activation;
        // Requires an activation checked for this very session (by equals); begin clears it, so a
        // new sign-in must finish its activation flow first.
        if (checked == null || checked.activation == null || !checked.session.equals(session)) {
            throw new IllegalStateException("halo_account_activation_missing");
        }
        ContinuityResult result = (ContinuityResult) continuity.invoke(deployment, session, checked.activation);
        ContinuityProof proof = new ContinuityProof(session, deployment, checked.activation, result);
        // Set without the lock; createActivation accepts only a ContinuityProof stage, so Continue
        // must follow Prepare.
        this.stage = proof;
        return proof;
    }

    /**
     * UAT "Continue": with a prepared continuity proof as the stage, has the device inspected and
     * asks for its entitlement. Only an entitlement that gives access now is taken; it becomes the
     * flow's activation and stage (unless the stage moved on meanwhile).
     */
    public AccountActivation createActivation() {
        FlowStage current = this.stage;
        if (!(current instanceof ContinuityProof)) {
            throw new IllegalStateException("halo_continuity_proof_missing");
        }
        ContinuityProof proof = (ContinuityProof) current;
        VerifiedDeviceEntitlementInspection inspection = api.inspectDevice(proof.session, proof.activation, proof.deployment, null);
        HaloSdpnSync sync = (HaloSdpnSync) entitlementCheck.invoke(proof.deployment, proof.activation, inspection);
        // An entitlement that is not active throws and leaves the proof as the stage, so
        // createActivation can be called again without preparing anew.
        if (!EntitlementUtils.isAccessActiveNow(sync.entitlement)) {
            throw new EntitlementException("halo_entitlement_not_current");
        }
        AccountActivation created = new AccountActivation(proof.session, proof.deployment, proof.activation, sync.entitlement, proof.result);
        synchronized (this) {
            // If begin or another prepare replaced the stage meanwhile, the created activation is
            // still returned but not recorded.
            if (this.stage == proof) {
                this.activation = created;
                this.stage = created;
            }
        }
        return created;
    }

    /** Records the activation flow's outcome (called by AccountFlow.finish). */
    synchronized void complete(AccountActivation result) {
        this.activation = result;
        // A null result clears activation but keeps the current stage.
        if (result != null) {
            this.stage = result;
        }
    }

    private Deployment requireDeployment(Session session) {
        Deployment deployment = this.deployment;
        // The session must equal the one begin stored; a null session, or a flow that was never
        // begun, fails.
        if (deployment == null || session == null || !session.equals(this.session)) {
            throw new IllegalStateException("halo_account_flow_not_current");
        }
        return deployment;
    }
}
