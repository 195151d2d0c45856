/*
 * Turns signed JSON into checked data in stages. verifySignature removes the signature, writes the
 * other fields as canonical text and checks the signature with a given key; verifyDeployment runs
 * it with the trusted key, then checks schema, version, types, URLs and the time window and builds
 * a Deployment; verifyEnvelope runs the same signature check on later documents with that
 * Deployment's key and key id. Every failure is an IllegalArgumentException whose message is a
 * fixed code, so callers can tell a bad key, signature, field or time apart.
 */
package clock;

import androidx.lifecycle.t0_2;

import app.common.util.AppUtils;
import app.halo.common.HaloSupportUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Checks Ed25519 signatures made by the deployment authority. A signed document is a JSON object
 * whose "signature" is "ed25519:" plus the unpadded base64url signature over the canonical JSON
 * (AppUtils.appendCanonicalValue) of every other field.
 */
public final class DeploymentVerifier {
    public static final String SIGNATURE_PREFIX = "ed25519:";

    public DeploymentVerifier() {
    }

    /**
     * Verifies the deployment document against the trusted key from the deployment setting and
     * returns it as a Deployment whose envelopes that same key verifies.
     */
    public Deployment verifyDeployment(JSONObject document, byte[] trustedKey, Instant now) {
        // The key length is tested before anything else, so a wrong key fails with the key code
        // and never reaches the signature check.
        if (trustedKey == null || trustedKey.length != 32) {
            throw new IllegalArgumentException("halo_deployment_key_invalid");
        }
        // The signature is checked before any field is read, so nothing from an unsigned or
        // altered document reaches the checks below.
        LinkedHashMap fields = verifySignature(document, trustedKey, "halo_deployment_signature_invalid");
        if (!"lightningflow.halo.deployment.v1".equals(fields.get("schema"))
                || !Integer.valueOf(DeploymentDefaults.version).equals(fields.get("version"))) {
            throw new IllegalArgumentException("halo_deployment_invalid");
        }
        Object features = fields.get("features");
        Object metadata = fields.get("metadata");
        if (!(features instanceof List) || !(metadata instanceof Map)) {
            throw new IllegalArgumentException("halo_deployment_invalid");
        }
        for (Object feature : (List) features) {
            if (!(feature instanceof String)) {
                throw new IllegalArgumentException("halo_deployment_invalid");
            }
        }
        Object accountId = fields.get("account_id");
        // A missing account_id leaves the deployment unbound; when present it must be a non-empty
        // string, so an empty string or a number is rejected rather than read as unbound.
        if (accountId != null && !(accountId instanceof String && !((String) accountId).isEmpty())) {
            throw new IllegalArgumentException("halo_deployment_invalid");
        }
        Instant issuedAt = parseInstant(fields, "issued_at");
        Instant expiresAt = parseInstant(fields, "expires_at");
        // issued_at may lie at most MAX_CLOCK_SKEW_SECONDS ahead and expires_at must be strictly
        // later than now, so a document expiring exactly now is refused; both cases share the
        // expired code.
        if (!AllowedOrigins.acceptsIssuedAt(issuedAt, now) || !expiresAt.isAfter(now)) {
            throw new IllegalArgumentException("halo_deployment_expired");
        }
        // The stored key is a clone of the trusted key, so later changes to the caller's array do
        // not alter the Deployment; every URL passes requireUrl and loses one trailing slash.
        return new Deployment(
                requireText(fields, "deployment_id"),
                requireText(fields, "tenant_id"),
                requireText(fields, "issuer"),
                requireText(fields, "signing_key_id"),
                trustedKey.clone(),
                requireUrl(fields, "base_url"),
                requireUrl(fields, "account_url"),
                requireUrl(fields, "management_base_url"),
                requireUrl(fields, "device_sync_url"),
                requireUrl(fields, "empirical_url"),
                requireUrl(fields, "protection_url"),
                (String) accountId,
                new ArrayList((List) features),
                (Map) metadata,
                issuedAt,
                expiresAt);
    }

    /**
     * Verifies an envelope signed under the deployment's key: its schema must be the one given,
     * its signing_key_id the deployment's, and its signature valid. Returns all of its fields,
     * the signature included.
     */
    public static LinkedHashMap verifyEnvelope(Deployment deployment, JSONObject envelope, String schema) {
        // Schema and key id are tested before the signature, so an envelope for another purpose or
        // under another key id fails with its own code even when its signature is valid.
        if (!schema.equals(envelope.opt("schema"))) {
            throw new IllegalArgumentException("halo_signed_envelope_schema_invalid");
        }
        if (!deployment.signingKeyId.equals(envelope.opt("signing_key_id"))) {
            throw new IllegalArgumentException("halo_signed_envelope_key_invalid");
        }
        // The Deployment's stored key is the same trusted key the deployment document itself was
        // verified with.
        return verifySignature(envelope, deployment.verificationKey, "halo_signed_envelope_signature_invalid");
    }

    /** The same check as verifyEnvelope, for callers holding a verifier. */
    public Map verifySignedMap(Deployment deployment, JSONObject envelope, String schema) {
        return verifyEnvelope(deployment, envelope, schema);
    }

    private static LinkedHashMap verifySignature(JSONObject document, byte[] key, String failure) {
        Object signatureValue = document.opt("signature");
        if (!(signatureValue instanceof String) || !((String) signatureValue).startsWith(SIGNATURE_PREFIX)) {
            throw new IllegalArgumentException(failure);
        }
        byte[] signature;
        try {
            // The URL decoder takes the base64url alphabet; a character it rejects, such as + or
            // /, throws IllegalArgumentException, rethrown here under the caller's code.
            signature = Base64.getUrlDecoder().decode(((String) signatureValue).substring(SIGNATURE_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(failure, e);
        }
        // Ed25519 signatures are 64 bytes, so any other length is refused without running the
        // check.
        if (signature.length != 64) {
            throw new IllegalArgumentException(failure);
        }
        LinkedHashMap fields = HaloSupportUtils.jsonObjectToMap(document);
        // The signature is removed from a copy only: the canonical text covers every other field,
        // while the returned map keeps the signature for the caller.
        LinkedHashMap unsigned = new LinkedHashMap(fields);
        unsigned.remove("signature");
        StringBuilder canonical = new StringBuilder();
        AppUtils.appendCanonicalValue(canonical, unsigned);
        try {
            // The check runs over the UTF-8 bytes of the canonical text, not over the JSON as
            // received, so the signer must produce that same canonical form; a
            // GeneralSecurityException from it becomes the caller's code.
            new t0_2(key, new byte[0], new byte[0]).q(signature, canonical.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(failure, e);
        }
        return fields;
    }

    private static String requireText(Map fields, String key) {
        Object value = fields.get(key);
        // Text fields are bounded to 1 to 512 characters, the range ContinuityCodec.requireString
        // also uses.
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 512) {
            throw new IllegalArgumentException("halo_deployment_invalid");
        }
        return (String) value;
    }

    /**
     * An absolute https URL with a host and no user info, query or fragment; plain http only to
     * this device's own loopback address. A trailing slash is dropped so paths append cleanly.
     */
    private static String requireUrl(Map fields, String key) {
        String text = requireText(fields, key);
        URI uri;
        try {
            uri = new URI(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("halo_deployment_invalid", e);
        }
        String host = uri.getHost();
        // URI.getHost returns an IPv6 literal with its brackets, which is why the loopback test
        // compares against the bracketed form.
        boolean loopback = "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
        // A relative reference or opaque URI has a null host and fails; user info, a query or a
        // fragment would change the meaning of paths appended later; plain http to any
        // non-loopback host fails.
        if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !("https".equals(uri.getScheme()) || ("http".equals(uri.getScheme()) && loopback))) {
            throw new IllegalArgumentException("halo_deployment_invalid");
        }
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    private static Instant parseInstant(Map fields, String key) {
        try {
            // Times first pass requireText, so a missing or non-string time fails with the same
            // code as a malformed one.
            return Instant.parse(requireText(fields, key));
        } catch (java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("halo_deployment_invalid", e);
        }
    }
}
