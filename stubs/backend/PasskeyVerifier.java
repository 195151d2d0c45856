// Stand-in: the backend's WebAuthn checks (attestation "none" registrations, ES256 assertions), with the small CBOR reader they need.
package backend;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Every check that fails throws GeneralSecurityException; a malformed response throws JSONException or IllegalArgumentException. */
final class PasskeyVerifier {
    private static final int USER_PRESENT = 0x01;
    private static final int USER_VERIFIED = 0x04;
    private static final int ATTESTED_DATA = 0x40;

    /** A registered passkey: its key, the user handle it was made for and the last signature count. */
    static final class Credential {
        final PublicKey key;
        final String userHandle;
        long signCount;

        Credential(PublicKey key, String userHandle, long signCount) {
            this.key = key;
            this.userHandle = userHandle;
            this.signCount = signCount;
        }
    }

    private PasskeyVerifier() {
    }

    /** The client data bytes, once their type, challenge and origin are the ones the ceremony expects. */
    static byte[] clientData(JSONObject credential, String type, String challenge, String origin)
            throws JSONException, GeneralSecurityException {
        if (!"public-key".equals(credential.getString("type"))
                || !credential.getString("id").equals(credential.optString("rawId", credential.getString("id")))) {
            throw new GeneralSecurityException("credential type or id");
        }
        byte[] bytes = decode(credential.getJSONObject("response").getString("clientDataJSON"));
        JSONObject clientData = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!type.equals(clientData.optString("type")) || !challenge.equals(clientData.optString("challenge"))
                || !origin.equals(clientData.optString("origin"))) {
            throw new GeneralSecurityException("client data");
        }
        return bytes;
    }

    /**
     * A registration: attestation "none" (what the options asked for), authenticator data for the
     * relying party with the user present and verified and the new credential attested, the
     * credential id the response names, and an ES256 P-256 key (the same as the response's
     * publicKey when it gives one).
     */
    static Credential register(JSONObject credential, String rpId, String userHandle)
            throws JSONException, GeneralSecurityException {
        JSONObject response = credential.getJSONObject("response");
        Object decoded = new Cbor(decode(response.getString("attestationObject")), 0).read();
        if (!(decoded instanceof Map)) {
            throw new GeneralSecurityException("attestation object");
        }
        Map<?, ?> attestation = (Map<?, ?>) decoded;
        if (!"none".equals(attestation.get("fmt")) || !(attestation.get("attStmt") instanceof Map)
                || !((Map<?, ?>) attestation.get("attStmt")).isEmpty() || !(attestation.get("authData") instanceof byte[])) {
            throw new GeneralSecurityException("attestation format");
        }
        byte[] authData = (byte[]) attestation.get("authData");
        long signCount = checkAuthenticatorData(authData, rpId, USER_PRESENT | USER_VERIFIED | ATTESTED_DATA);
        if (authData.length < 55) {
            throw new GeneralSecurityException("attested credential data");
        }
        int idLength = (authData[53] & 0xff) << 8 | authData[54] & 0xff;
        if (authData.length < 55 + idLength
                || !Arrays.equals(Arrays.copyOfRange(authData, 55, 55 + idLength), decode(credential.getString("id")))) {
            throw new GeneralSecurityException("credential id");
        }
        Object cose = new Cbor(authData, 55 + idLength).read();
        if (!(cose instanceof Map) || !Long.valueOf(2).equals(((Map<?, ?>) cose).get(1L))
                || !Long.valueOf(-7).equals(((Map<?, ?>) cose).get(3L)) || !Long.valueOf(1).equals(((Map<?, ?>) cose).get(-1L))
                || !(((Map<?, ?>) cose).get(-2L) instanceof byte[]) || !(((Map<?, ?>) cose).get(-3L) instanceof byte[])) {
            throw new GeneralSecurityException("credential key is not ES256 on P-256");
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, (byte[]) ((Map<?, ?>) cose).get(-2L)),
                new BigInteger(1, (byte[]) ((Map<?, ?>) cose).get(-3L)));
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
        if (response.has("publicKey") && !Arrays.equals(key.getEncoded(), decode(response.getString("publicKey")))) {
            throw new GeneralSecurityException("publicKey differs from the attested key");
        }
        return new Credential(key, userHandle, signCount);
    }

    /**
     * An assertion by a registered passkey: authenticator data for the relying party with the user
     * present and verified, the user handle it was made for, a valid signature over
     * authenticatorData || SHA-256(clientDataJSON), and a signature count that moved on (when the
     * authenticator counts). The count is kept.
     */
    static void authenticate(JSONObject credential, byte[] clientData, String rpId, Credential registered)
            throws JSONException, GeneralSecurityException {
        JSONObject response = credential.getJSONObject("response");
        byte[] authData = decode(response.getString("authenticatorData"));
        long signCount = checkAuthenticatorData(authData, rpId, USER_PRESENT | USER_VERIFIED);
        if (response.has("userHandle") && !response.isNull("userHandle")
                && !registered.userHandle.equals(response.getString("userHandle"))) {
            throw new GeneralSecurityException("user handle");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(registered.key);
        verifier.update(authData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        if (!verifier.verify(decode(response.getString("signature")))) {
            throw new GeneralSecurityException("signature");
        }
        if ((signCount != 0 || registered.signCount != 0) && signCount <= registered.signCount) {
            throw new GeneralSecurityException("signature count did not move on");
        }
        registered.signCount = signCount;
    }

    /** Checks the relying party hash and the flags; returns the signature count. */
    private static long checkAuthenticatorData(byte[] authData, String rpId, int flags) throws GeneralSecurityException {
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        if (authData.length < 37 || !Arrays.equals(Arrays.copyOf(authData, 32), rpIdHash) || (authData[32] & flags) != flags) {
            throw new GeneralSecurityException("authenticator data");
        }
        return ByteBuffer.wrap(authData, 33, 4).getInt() & 0xffffffffL;
    }

    private static byte[] decode(String base64url) {
        return Base64.getUrlDecoder().decode(base64url);
    }

    /** Reads one CBOR item (RFC 8949, definite lengths): integers as Long, byte and text strings, arrays, maps, simple values. */
    private static final class Cbor {
        private final byte[] data;
        private int position;

        Cbor(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }

        Object read() throws GeneralSecurityException {
            int initial = next();
            int major = initial >> 5;
            long argument = argument(initial & 0x1f);
            switch (major) {
                case 0:
                    return argument;
                case 1:
                    return -1 - argument;
                case 2:
                    return take(argument);
                case 3:
                    return new String(take(argument), StandardCharsets.UTF_8);
                case 4: {
                    List<Object> items = new ArrayList<>();
                    for (long i = 0; i < argument; i++) {
                        items.add(read());
                    }
                    return items;
                }
                case 5: {
                    Map<Object, Object> entries = new LinkedHashMap<>();
                    for (long i = 0; i < argument; i++) {
                        Object key = read();
                        if (entries.put(key, read()) != null) {
                            throw new GeneralSecurityException("CBOR map key repeated");
                        }
                    }
                    return entries;
                }
                case 7:
                    if (argument == 20 || argument == 21) {
                        return argument == 21;
                    }
                    if (argument == 22) {
                        return null;
                    }
                    throw new GeneralSecurityException("CBOR simple value " + argument);
                default:
                    throw new GeneralSecurityException("CBOR tag");
            }
        }

        private long argument(int info) throws GeneralSecurityException {
            if (info < 24) {
                return info;
            }
            if (info > 27) {
                throw new GeneralSecurityException("CBOR indefinite length");
            }
            long value = 0;
            for (int i = 0; i < 1 << (info - 24); i++) {
                value = value << 8 | next();
            }
            if (value < 0) {
                throw new GeneralSecurityException("CBOR argument too large");
            }
            return value;
        }

        private byte[] take(long length) throws GeneralSecurityException {
            if (length > data.length - position) {
                throw new GeneralSecurityException("CBOR truncated");
            }
            byte[] out = Arrays.copyOfRange(data, position, position + (int) length);
            position += (int) length;
            return out;
        }

        private int next() throws GeneralSecurityException {
            if (position >= data.length) {
                throw new GeneralSecurityException("CBOR truncated");
            }
            return data[position++] & 0xff;
        }
    }
}
