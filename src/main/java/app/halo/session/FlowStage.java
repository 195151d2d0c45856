package app.halo.session;

/**
 * Where an account flow (AccountSession.stage) stands: AwaitingCodeStage once a sign-in has
 * produced a session, VerifyingStage while its entitlement is checked, then the stage its last
 * step produced: an AccountActivation (the checked entitlement) or a ContinuityProof (a prepared
 * UAT device-continuity proof). The UI applies a step's result only while the flow still holds
 * that very stage object.
 */
public interface FlowStage {
}
