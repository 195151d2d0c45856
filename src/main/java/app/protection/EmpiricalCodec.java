package app.protection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import app.common.util.AppUtils;
import app.halo.common.HaloSupportUtils;

public abstract class EmpiricalCodec {
    public static final Set receiptErrorCodes = r3.u_2.e0(new String[]{
        "halo_protection_empirical_receipt_binding_invalid",
        "halo_protection_empirical_receipt_invalid"
    });

    public static final Set receiptFields = r3.u_2.e0(new String[]{
        "schema", "assignment_id", "session_id", "session_config_sha256",
        "empirical_receipt_id", "empirical_receipt_sha256", "witness_id",
        "tunnel_authenticated", "route_ipv4_verified", "route_ipv6_verified",
        "dns_verified", "policy_verified", "egress_ipv4_verified",
        "egress_ipv6_verified", "leak_free_verified", "reconnect_verified",
        "counters_advancing", "kill_switch_state", "observed_at"
    });

    public static final h4.e sha256HexPattern = new h4.e("^[0-9a-f]{64}$");
    public static final Set challengeExcludedFields = r3.u_2.e0(new String[]{
        "config_version", "expires_at", "issued_at", "key_material_ref", "session_id", "signature"
    });

    public static final String signingDigest(LinkedHashMap challenge) throws IOException, NoSuchAlgorithmException {
        Map<String, Object> unsigned = new LinkedHashMap<>(challenge);

        Object signatureValue = unsigned.remove("signature");
        var signature = signatureValue instanceof String ? (String) signatureValue : null;
        if (signature == null) throw new IllegalStateException("sdpn_android_empirical_challenge_signature_invalid");
        if (!h4.n_2.h0(signature, "ed25519:")) throw new IllegalArgumentException("sdpn_android_empirical_challenge_signature_invalid");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder json = new StringBuilder();
        AppUtils.appendCanonicalValue(json, unsigned);
        byte[] bytes = json.toString().getBytes(h4.a_2.a);

        byte[] payload = digest.digest(bytes);
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int index = 0;
        for (byte element : payload) {
            if ((++index) > 1) sb.append("");
            sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(element)}, 1)));
        }
        sb.append("");
        return sb.toString();
    }

    public static final byte[] hexToBytes(String hex) {
        if (!sha256HexPattern.a(hex)) throw new IllegalArgumentException("Failed requirement.");
        int byteLength = hex.length() / 2;
        byte[] payload = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            String byteHex = hex.substring(i * 2, (i * 2) + 2);

            AppUtils.checkRadix(16);
            int value = Integer.parseInt(byteHex, 16);
            payload[i] = (byte) value;
        }
        return payload;
    }

    public static final String canonicalDigest(JSONObject challenge) {
        LinkedHashMap<String, Object> map = HaloSupportUtils.jsonObjectToMap(challenge);
        AbstractMap<String, Object> filtered = new LinkedHashMap<>();
        for (Map.Entry entry : map.entrySet()) {
            String key = (String) entry.getKey();
            if (!challengeExcludedFields.contains(key)) filtered.put(key, entry.getValue());
        }
        StringBuilder json = new StringBuilder();
        AppUtils.appendCanonicalValue(json, filtered);
        return sha256Hex(json.toString().getBytes(h4.a_2.a));
    }

    public static final String derivePolicyBinding(JSONObject policy) {
        try {
            String signingKeyId = policy.getString("signing_key_id");
            long configVersion = policy.getLong("config_version");
            if (h4.f_2.r0(signingKeyId) || configVersion <= 0L)
                throw new IllegalArgumentException("sdpn_android_provider_policy_binding_invalid");

            var prefix = "examplevendor.halo.proof-policy.v1\u0000".getBytes(h4.a_2.a);

            var key = signingKeyId.getBytes(h4.a_2.a);

            return "runtime-v" + configVersion + "-" + h4.f_2.B0(32, sha256Hex(r3.d_2.c0(prefix, key)));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final UUID sessionUuid(String sessionId) {
        try {
            try {
                return UUID.fromString(sessionId);
            } catch (IllegalArgumentException notUuid) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                var prefix = "examplevendor.halo.proof-session.v1\u0000".getBytes(h4.a_2.a);

                var key = sessionId.getBytes(h4.a_2.a);

                byte[] hash = digest.digest(r3.d_2.c0(prefix, key));
                byte[] bytes = Arrays.copyOf(hash, 16);
                // Name-based UUID: version 5 nibble and RFC 4122 variant bits
                bytes[6] = (byte) (bytes[6] & 0x0F | 80);
                bytes[8] = (byte) (bytes[8] & 63 | 128);
                ByteBuffer buf = ByteBuffer.wrap(bytes);
                return new UUID(buf.getLong(), buf.getLong());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final String sha256Hex(byte[] value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder sb = new StringBuilder();
            sb.append("");
            int index = 0;
            for (byte element : hash) {
                if ((++index) > 1) sb.append("");
                sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(element)}, 1)));
            }
            sb.append("");
            return sb.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
