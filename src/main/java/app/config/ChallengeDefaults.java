/*
 * Fills an insertion-ordered map from error-code names to DOMException names once, at class load,
 * so callers iterate it in the fixed order below.
 */
package app.config;

import java.util.LinkedHashMap;

/**
 * The FIDO2 error codes a platform authenticator reports, in the order they are matched, each
 * with the WebAuthn DOMException name it stands for.
 */
public final class ChallengeDefaults {
    public static final LinkedHashMap values = new LinkedHashMap();

    static {
        values.put("UNKNOWN_ERR", "UnknownError");
        values.put("ABORT_ERR", "AbortError");
        // The only pair whose names differ by more than spelling style:
        // ATTESTATION_NOT_PRIVATE_ERR maps to NotReadableError.
        values.put("ATTESTATION_NOT_PRIVATE_ERR", "NotReadableError");
        values.put("CONSTRAINT_ERR", "ConstraintError");
        values.put("DATA_ERR", "DataError");
        values.put("INVALID_STATE_ERR", "InvalidStateError");
        values.put("ENCODING_ERR", "EncodingError");
        values.put("NETWORK_ERR", "NetworkError");
        values.put("NOT_ALLOWED_ERR", "NotAllowedError");
        values.put("NOT_SUPPORTED_ERR", "NotSupportedError");
        values.put("SECURITY_ERR", "SecurityError");
        values.put("TIMEOUT_ERR", "TimeoutError");
    }

    private ChallengeDefaults() {
    }
}
