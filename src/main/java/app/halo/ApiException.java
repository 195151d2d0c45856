/*
 * Carries an error answer as an unchecked exception whose message is the server code, or
 * "halo_api_http_" plus the status when the code is missing: a null code with status 503 gives
 * "halo_api_http_503", and neither gives "halo_api_http_error".
 */
package app.halo;

/**
 * An error answer from the Halo backend: the server's error code (the message, when it gave one),
 * the HTTP status and the Retry-After hint in seconds, each null when the answer had none.
 */
public final class ApiException extends RuntimeException {
    public final String code;
    public final Integer statusCode;
    public final Long retryAfterSeconds;

    public ApiException(String code, Integer statusCode, Long retryAfterSeconds) {
        // Without a server code the message names the status, so errorCodeOf still has a code.
        super(code != null ? code : "halo_api_http_" + (statusCode != null ? statusCode : "error"));
        this.code = code;
        this.statusCode = statusCode;
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
