/*
 * Provides static helpers for the device-continuity exchange: the key sets a challenge and a
 * result carry, a pattern for ids, SHA-256 hex digests that delegate to EmpiricalCodec, and strict
 * readers that turn a missing, mistyped or malformed field into an IllegalArgumentException with a
 * fixed code instead of a JSON exception.
 */
package clock;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Set;

import org.json.JSONObject;

import app.protection.EmpiricalCodec;

import text.BlankChecker;

/**
 * Hashes, key sets and field readers of the UAT device-continuity exchange.
 */
public final class ContinuityCodec {
    public static final Set<String> CHALLENGE_KEYS = Set.of(
            "schema", "purpose", "environment", "deployment_id", "tenant_id", "session_sha256", "platform",
            "signature_algorithm", "challenge_id", "nonce", "issued_at", "expires_at");

    public static final Set<String> RESULT_KEYS = Set.of(
            "schema", "platform", "client_version", "consumed", "account_sha256", "app_account_subject_sha256",
            "session_sha256", "device_sha256", "activation_sha256", "public_key_sha256", "challenge_sha256",
            "request_sha256", "registered_client_version", "verified_at", "expires_at");

    /** Challenge ids and nonces: 16 to 128 base64url characters. */
    public static final IdPattern ID_PATTERN = new IdPattern("^[A-Za-z0-9_-]{16,128}$");

    private ContinuityCodec() {
    }

    /** Lowercase hex SHA-256 of the text's UTF-8 bytes. */
    public static String sha256Text(String text) {
        return sha256Bytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lowercase hex SHA-256 of the bytes. */
    public static String sha256Bytes(byte[] bytes) {
        return EmpiricalCodec.sha256Hex(bytes);
    }

    /** The field must be a String of 1 to 512 characters. */
    public static String requireString(JSONObject json, String key) {
        Object value = json.opt(key);
        // opt returns null for a missing key, which fails the instanceof test, so absent,
        // non-string, empty and overlong values all raise the same code; 512 characters pass and
        // 513 fail.
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 512) {
            throw new IllegalArgumentException("halo_continuity_field_invalid");
        }
        return (String) value;
    }

    /** An RFC 3339 instant such as 2026-01-02T03:04:05Z. */
    public static Instant parseInstant(String text) {
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            // The parse error is kept as the cause under a single code, so callers catch only
            // IllegalArgumentException.
            throw new IllegalArgumentException("halo_continuity_time_invalid", e);
        }
    }

    public static final class IdPattern extends BlankChecker {
        public IdPattern(String pattern) {
            super(pattern);
        }

        public boolean accepts(CharSequence input) {
            // Delegates to the matches inherited from BlankChecker, with the pattern given at
            // construction.
            return matches(input);
        }
    }
}
