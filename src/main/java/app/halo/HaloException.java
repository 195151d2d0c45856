/*
 * Carries a fixed failure code both as the exception message and as the code field, and keeps the
 * underlying failure as its cause.
 */
package app.halo;

/**
 * A failure to reach the Halo backend or to read its answer, under a fixed code (the message). The
 * original failure, if any, is the cause.
 */
public final class HaloException extends RuntimeException {
    public final String code;

    public HaloException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }
}
