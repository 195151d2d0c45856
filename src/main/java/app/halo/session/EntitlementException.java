/*
 * Carries the refusal code both as the exception message and as the code field; being an
 * IllegalStateException, it is also caught by any handler for that type.
 */
package app.halo.session;

/** An entitlement check refused access; the message is the error code (e.g. halo_entitlement_not_current). */
public final class EntitlementException extends IllegalStateException {
    public final String code;

    public EntitlementException(String code) {
        super(code);
        this.code = code;
    }

    public EntitlementException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }
}
