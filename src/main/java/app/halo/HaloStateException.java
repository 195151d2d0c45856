/*
 * IllegalStateException subtype carrying a message code and a cause;
 * DeploymentCapabilityUnavailableException extends it.
 */
package app.halo;

public class HaloStateException extends IllegalStateException {
    public HaloStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
