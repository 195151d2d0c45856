/*
 * Checks a signed session transport assertion against the session config it covers.
 * verifyTransportAssertion demands an exact envelope shape and key ids, then verifies the
 * signature over a canonical text of the signed fields. Next it hashes the config without its
 * top-level signature and requires the assertion to carry that digest, the same identity fields,
 * region and transport, and a time window inside the config's expiry. validateRelayEndpoint vets
 * the websocket agent endpoint and any relay fallback endpoint. Rejections are raised as
 * IllegalArgumentException, and a config field read with getString that is missing raises
 * JSONException.
 */
package app.protection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.emoji2.text.d_2;
import androidx.emoji2.text.w_2;
import androidx.lifecycle.t0_2;
import c4.i_2;
import clock.AllowedOrigins;
import h4.a_2;
import h4.e;
import h4.f_2;
import h4.n_2;
import app.halo.common.HaloSupportUtils;
import r3.u_2;
import app.common.util.AppUtils;

public abstract class TransportAssertionVerifier {
    /**
     * The signed object must have exactly these 13 keys; one extra or missing key fails the
     * key-set comparison.
     */
    public static final Set<String> transportAssertionKeys = u_2.e0(new String[]{"schema", "purpose", "signing_key_id", "session_config_sha256", "tenant_id", "device_id", "session_id", "agent_node_id", "selected_region_id", "primary_transport", "issued_at", "expires_at", "relay_fallback"});
    /**
     * The pattern text allows 1 to 253 characters of dot-separated labels, at least two of them.
     * Each label is 1 to 63 lowercase letters, digits or inner hyphens, and there is no trailing
     * dot.
     */
    public static final e hostnamePattern = new e("^(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    // Accepts only "<dns name>:443"; rejects names without letters and local names.
    public static final String validateRelayEndpoint(String endpoint) {
        String host = f_2.v0(endpoint, ":443");
        // Whatever the host turns out to be, the endpoint must be exactly that host followed by
        // :443, so another port, no port or trailing text is rejected.
        if (!endpoint.equals(host.concat(":443"))) {
            throw new IllegalArgumentException("sdpn_android_relay_endpoint_invalid");
        }
        if (!hostnamePattern.a(host)) {
            throw new IllegalArgumentException("sdpn_android_relay_endpoint_invalid");
        }
        int i = 0;
        while (true) {
            if (!(i < host.length())) {
                break;
            }
            if (Character.isLetter(host.charAt(i))) {
                if (host.equals("localhost.localdomain") || n_2.e0(host, ".local")) {
                    break;
                }
                return host;
            }
            i++;
        }
        throw new IllegalArgumentException("sdpn_android_relay_endpoint_invalid");
    }

    /**
     * Returns null only when signed is null. The result is built from the config digest and the
     * assertion expiry, plus the relay endpoint and its expiry when a relay fallback is present;
     * those two are null otherwise.
     */
    public static final w_2 verifyTransportAssertion(Object signed, JSONObject config, String signingKeyId, byte[] signingKey, String primaryTransport, Instant now) throws IOException, NoSuchAlgorithmException, JSONException {
        if (signed == null) {
            return null;
        }
        if (signed instanceof JSONObject) {
            JSONObject assertion = (JSONObject) signed;
            // The envelope must hold exactly signed and signature; any other shape skips every
            // branch and reaches the final throw.
            if (HaloSupportUtils.keySet(assertion).equals(u_2.e0(new String[]{"signed", "signature"}))) {
                Object signedValue = assertion.opt("signed");
                Object signatureValue = assertion.opt("signature");
                if (signedValue instanceof JSONObject) {
                    JSONObject signedFields = (JSONObject) signedValue;
                    if (HaloSupportUtils.keySet(signedFields).equals(transportAssertionKeys) && (signatureValue instanceof JSONObject)) {
                        JSONObject signatureFields = (JSONObject) signatureValue;
                        // signingKeyId must match in both the signature block and the signed
                        // fields, so the signed data itself names the key it claims.
                        if (HaloSupportUtils.keySet(signatureFields).equals(u_2.e0(new String[]{"algorithm", "key_id", "value"})) && i_2.a(signatureFields.opt("algorithm"), "ed25519") && i_2.a(signatureFields.opt("key_id"), signingKeyId) && i_2.a(signedFields.opt("signing_key_id"), signingKeyId)) {
                            // Every signed field except these two must be a string.
                            Set<String> optionalKeys = u_2.e0(new String[]{"selected_region_id", "relay_fallback"});
                            Set<String> requiredStringKeys;
                            if (optionalKeys.isEmpty()) {
                                requiredStringKeys = r3.e.i0(transportAssertionKeys);
                            } else {
                                // Of the 13 keys, 11 remain, kept in their declared order.
                                LinkedHashSet<String> remainingKeys = new LinkedHashSet<>();
                                for (String key : transportAssertionKeys) {
                                    if (!optionalKeys.contains(key)) {
                                        remainingKeys.add(key);
                                    }
                                }
                                requiredStringKeys = remainingKeys;
                            }
                            for (String key : requiredStringKeys) {
                                // JSONObject.NULL is not a String, so an explicit null in any of
                                // these 11 fields is rejected just like a number or object.
                                if (!(signedFields.opt(key) instanceof String)) {
                                    throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                                }
                            }
                            Object signatureText = signatureFields.opt("value");
                            if (!(signatureText instanceof String)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            try {
                                t0_2 verifier = new t0_2(signingKey, new byte[0], new byte[0]);
                                byte[] signatureBytes = d_2.i(64, (String) signatureText, "sdpn_android_transport_assertion_invalid");
                                Map<String, Object> signedMap = HaloSupportUtils.jsonObjectToMap(signedFields);
                                StringBuilder signedJson = new StringBuilder();
                                // The signature covers the text appendCanonicalValue builds from
                                // the signed fields, not the received JSON text. The signer must
                                // therefore produce the same canonical text byte for byte.
                                AppUtils.appendCanonicalValue(signedJson, signedMap);
                                byte[] signedBytes = signedJson.toString().getBytes(a_2.a);
                                i_2.d(signedBytes, "getBytes(...)");
                                byte[] messageSuffix = (byte[]) verifier.f;
                                byte[] outputPrefix = (byte[]) verifier.e_2;
                                // With neither a prefix nor a suffix, the signature is checked as
                                // is. Otherwise the prefix bytes are required and stripped, and a
                                // non-empty suffix is appended to the message.
                                if (outputPrefix.length != 0 || messageSuffix.length != 0) {
                                    // The signature has to start with the key's output prefix.
                                    if (signatureBytes.length < outputPrefix.length) {
                                        throw new GeneralSecurityException("Invalid signature (output prefix mismatch)");
                                    }
                                    for (int i = 0; i < outputPrefix.length; i++) {
                                        if (signatureBytes[i] != outputPrefix[i]) {
                                            throw new GeneralSecurityException("Invalid signature (output prefix mismatch)");
                                        }
                                    }
                                    byte[] data = messageSuffix.length != 0 ? AppUtils.concatBytes(signedBytes, messageSuffix) : signedBytes;
                                    // For an N-byte prefix on an M-byte signature, the last M
                                    // minus N bytes go to the check.
                                    verifier.q(Arrays.copyOfRange(signatureBytes, outputPrefix.length, signatureBytes.length), data);
                                } else {
                                    verifier.q(signatureBytes, signedBytes);
                                }
                            } catch (GeneralSecurityException ex) {
                                // Any GeneralSecurityException raised in this block becomes the
                                // common rejection, keeping the cause.
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid", ex);
                            }
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                            Map<String, Object> configMap = HaloSupportUtils.jsonObjectToMap(config);
                            LinkedHashMap<String, Object> unsignedConfig = new LinkedHashMap<>();
                            // Only the top-level signature key is dropped before hashing, so the
                            // digest covers the config's content but not its own signature. Nested
                            // keys named signature stay in.
                            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                                if (!i_2.a(entry.getKey(), "signature")) {
                                    unsignedConfig.put(entry.getKey(), entry.getValue());
                                }
                            }
                            StringBuilder configJson = new StringBuilder();
                            AppUtils.appendCanonicalValue(configJson, unsignedConfig);
                            byte[] configBytes = configJson.toString().getBytes(a_2.a);
                            i_2.d(configBytes, "getBytes(...)");
                            byte[] configDigest = messageDigest.digest(configBytes);
                            i_2.d(configDigest, "digest(...)");
                            StringBuilder sb = new StringBuilder();
                            sb.append("");
                            // Two lowercase hex digits per byte with no separators give 64
                            // characters for the 32-byte digest. The comparison is exact, so an
                            // uppercase digest in the assertion fails.
                            for (byte b : configDigest) {
                                sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                            }
                            sb.append("");
                            String configSha256 = sb.toString();
                            Object selectedRegion = signedFields.opt("selected_region_id");
                            // Schema, purpose and config digest are compared only after the
                            // signature has been verified.
                            if (!i_2.a(signedFields.opt("schema"), "lightningflow.sdpn.session_transport_assertion.v1") || !i_2.a(signedFields.opt("purpose"), "halo_sdpn_session_transport") || !i_2.a(signedFields.opt("session_config_sha256"), configSha256)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            List<String> boundKeys = r3.d_2.Y(new String[]{"tenant_id", "device_id", "session_id", "agent_node_id"});
                            if (!boundKeys.isEmpty()) {
                                for (String key : boundKeys) {
                                    String boundValue = signedFields.getString(key);
                                    i_2.d(boundValue, "getString(...)");
                                    // Each of the four identity fields must be non-empty and match
                                    // the same key in config.
                                    if (boundValue.length() <= 0 || !i_2.a(signedFields.opt(key), config.opt(key))) {
                                        throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                                    }
                                }
                            }
                            // selected_region_id may be JSON null or a non-empty string; an empty
                            // string, number or object is rejected.
                            if ((!i_2.a(selectedRegion, JSONObject.NULL) && !(selectedRegion instanceof String)) || ((selectedRegion instanceof String) && ((String) selectedRegion).length() <= 0)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            Object configRegion = config.opt("selected_region_id");
                            // A config without selected_region_id counts as JSON null, so it pairs
                            // only with a null region in the assertion.
                            if (!i_2.a(selectedRegion, configRegion != null ? configRegion : JSONObject.NULL)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            // The caller's transport must be one of the two names and match the
                            // signed primary_transport.
                            if (!u_2.e0(new String[]{"lf-sdpn-tls", "cloudflare_websocket"}).contains(primaryTransport) || !i_2.a(signedFields.opt("primary_transport"), primaryTransport)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            String issuedAtText = signedFields.getString("issued_at");
                            i_2.d(issuedAtText, "getString(...)");
                            Instant issuedAt = d_2.n(issuedAtText);
                            String expiresAtText = signedFields.getString("expires_at");
                            i_2.d(expiresAtText, "getString(...)");
                            Instant expiresAt = d_2.n(expiresAtText);
                            // issuedAt must pass AllowedOrigins.acceptsIssuedAt for now. expiresAt
                            // must be strictly after both now and issuedAt, and no later than the
                            // config's expires_at. For example, issued at t, now t+5m, expiry
                            // t+15m and config expiry t+10m fails the last test.
                            if (!AllowedOrigins.acceptsIssuedAt(issuedAt, now) || expiresAt.compareTo(now) <= 0 || expiresAt.compareTo(issuedAt) <= 0 || expiresAt.compareTo(Instant.parse(config.getString("expires_at"))) > 0) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            if (primaryTransport.equals("cloudflare_websocket")) {
                                String agentNodeEndpoint = config.getString("agent_node_endpoint");
                                i_2.d(agentNodeEndpoint, "getString(...)");
                                // Only the throw matters here; the host it returns is not kept.
                                validateRelayEndpoint(agentNodeEndpoint);
                            }
                            Object relayFallback = signedFields.opt("relay_fallback");
                            if (i_2.a(relayFallback, JSONObject.NULL)) {
                                // A JSON null relay_fallback ends the checks with no relay
                                // endpoint or relay expiry.
                                return new w_2(configSha256, expiresAt, null, null);
                            }
                            // A relay fallback is accepted only with lf-sdpn-tls, so
                            // cloudflare_websocket plus a relay object is rejected. The object
                            // needs exactly three keys, the default listener profile, and a string
                            // endpoint and expiry.
                            if (!primaryTransport.equals("lf-sdpn-tls") || !(relayFallback instanceof JSONObject) || !HaloSupportUtils.keySet((JSONObject) relayFallback).equals(u_2.e0(new String[]{"advertised_endpoint", "listener_profile", "expires_at"})) || !i_2.a(((JSONObject) relayFallback).opt("listener_profile"), "default") || !(((JSONObject) relayFallback).opt("advertised_endpoint") instanceof String) || !(((JSONObject) relayFallback).opt("expires_at") instanceof String)) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            String advertisedEndpoint = ((JSONObject) relayFallback).getString("advertised_endpoint");
                            i_2.b(advertisedEndpoint);
                            validateRelayEndpoint(advertisedEndpoint);
                            String relayExpiresAtText = ((JSONObject) relayFallback).getString("expires_at");
                            i_2.d(relayExpiresAtText, "getString(...)");
                            Instant relayExpiresAt = d_2.n(relayExpiresAtText);
                            // The relay expiry must fall strictly after issuedAt and no later than
                            // the assertion's expiry; it is not compared with now.
                            if (relayExpiresAt.compareTo(issuedAt) <= 0 || relayExpiresAt.compareTo(expiresAt) > 0) {
                                throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
                            }
                            // The full endpoint text, including :443, is passed on rather than the
                            // host returned by validateRelayEndpoint.
                            return new w_2(configSha256, expiresAt, advertisedEndpoint, relayExpiresAt);
                        }
                    }
                }
            }
        }
        // Reached when signed is not a JSONObject or any shape, algorithm or key id test above
        // fails.
        throw new IllegalArgumentException("sdpn_android_transport_assertion_invalid");
    }
}
