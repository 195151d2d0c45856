/*
 * Wraps a runtime failure under the fixed message halo_deployment_capability_unavailable and keeps
 * it as the cause.
 */
package app.halo;

public final class DeploymentCapabilityUnavailableException extends HaloStateException {
    public DeploymentCapabilityUnavailableException(RuntimeException runtimeException) {
        super("halo_deployment_capability_unavailable", runtimeException);
    }
}
