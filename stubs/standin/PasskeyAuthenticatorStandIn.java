// Stand-in: the device's passkey provider (Play services FIDO2 and the passkeys it keeps): P-256 key pairs it makes, WebAuthn answers built from the request JSON.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a registration with attestation "none" and the new credential's public key, and a
 * sign-in with an ES256 signature over authenticatorData || SHA-256(clientDataJSON) by the key of
 * the newest passkey it holds for the relying party (one of allowCredentials when the request
 * names some). The caller's origin is the relying party's https origin. The user confirms every
 * ceremony, unless a test has called setNextUserCancels(true): then the next one is cancelled.
 */
public final class PasskeyAuthenticatorStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Passkeys live only in this static list for the life of the process and are never removed or
     * synced. A second create for the same rp id and user handle adds another entry, where a
     * WebAuthn authenticator removes the credential it already holds for that pair.
     */
    private static final List<Passkey> PASSKEYS = new ArrayList<>();
    private static boolean nextUserCancels;

    private PasskeyAuthenticatorStandIn() {
    }

    /** The user dismisses the next passkey sheet. */
    public static synchronized void setNextUserCancels(boolean cancels) {
        nextUserCancels = cancels;
    }

    /** True (once) when the user dismisses this sheet. */
    public static synchronized boolean takeUserCancel() {
        boolean cancels = nextUserCancels;
        nextUserCancels = false;
        return cancels;
    }

    /**
     * Play services' getRegisterPendingIntent: answers the FIDO2 client's callback binder
     * (IFido2AppCallbacks, transaction 1) with a success Status and the intent of its passkey sheet.
     */
    public static void answerRegisterRequest(Context context, IBinder callbacks) throws RemoteException {
        PendingIntent sheet = PendingIntent.getActivity(context, 0,
                new Intent("com.google.android.gms.fido.fido2.REGISTER").setPackage("com.google.android.gms"),
                PendingIntent.FLAG_IMMUTABLE);
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.fido.fido2.internal.regular.IFido2AppCallbacks");
            data.writeInt(1);
            new Status(0, null, null).writeToParcel(data, 0);
            data.writeInt(1);
            sheet.writeToParcel(data, 0);
            callbacks.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /** registrationResponseJson for PublicKeyCredentialCreationOptions JSON. */
    public static String create(String requestJson) throws JSONException, GeneralSecurityException {
        JSONObject options = new JSONObject(requestJson);
        // The rp id is not checked against the calling app (no Digital Asset Links check like the
        // one Android's Credential Manager makes), so a registration for any rp id succeeds.
        String rpId = options.getJSONObject("rp").getString("id");
        JSONObject user = options.getJSONObject("user");
        boolean es256 = false;
        JSONArray params = options.getJSONArray("pubKeyCredParams");
        for (int i = 0; i < params.length(); i++) {
            es256 |= params.getJSONObject(i).optInt("alg") == -7;
        }
        if (!es256) {
            throw new GeneralSecurityException("NotSupportedError: no ES256 in pubKeyCredParams");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        KeyPair keys = generator.generateKeyPair();
        byte[] credentialId = new byte[32];
        RANDOM.nextBytes(credentialId);

        byte[] clientData = clientData("webauthn.create", options.getString("challenge"), rpId);
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        authData.writeBytes(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
        // User verified is set whatever the request's authenticatorSelection.userVerification
        // asks, and no user gesture or lock-screen check takes place; get sets the same flags.
        authData.write(0x45); // user present, user verified, attested credential data
        authData.writeBytes(new byte[4]); // signature counter 0
        authData.writeBytes(new byte[16]); // AAGUID: none
        authData.write(credentialId.length >> 8);
        authData.write(credentialId.length & 0xff);
        authData.writeBytes(credentialId);
        authData.writeBytes(coseKey((ECPublicKey) keys.getPublic()));

        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        head(attestation, 5, 3);
        text(attestation, "fmt");
        text(attestation, "none");
        text(attestation, "attStmt");
        head(attestation, 5, 0);
        text(attestation, "authData");
        head(attestation, 2, authData.size());
        attestation.writeBytes(authData.toByteArray());

        synchronized (PasskeyAuthenticatorStandIn.class) {
            PASSKEYS.add(new Passkey(rpId, credentialId, user.getString("id"), keys));
        }
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64(clientData))
                .put("attestationObject", b64(attestation.toByteArray()))
                .put("authenticatorData", b64(authData.toByteArray()))
                .put("transports", new JSONArray().put("internal").put("hybrid"))
                .put("publicKey", b64(keys.getPublic().getEncoded()))
                .put("publicKeyAlgorithm", -7);
        return credential(credentialId, response).toString();
    }

    /** authenticationResponseJson for PublicKeyCredentialRequestOptions JSON; null when it holds no passkey for them. */
    public static String get(String requestJson) throws JSONException, GeneralSecurityException {
        JSONObject options = new JSONObject(requestJson);
        String rpId = options.getString("rpId");
        JSONArray allowed = options.optJSONArray("allowCredentials");
        Passkey passkey = null;
        int counter;
        synchronized (PasskeyAuthenticatorStandIn.class) {
            for (Passkey candidate : PASSKEYS) {
                if (candidate.rpId.equals(rpId) && (allowed == null || allowed.length() == 0 || names(allowed, candidate))) {
                    passkey = candidate;
                }
            }
            if (passkey == null) {
                return null;
            }
            counter = ++passkey.counter;
        }
        byte[] clientData = clientData("webauthn.get", options.getString("challenge"), rpId);
        byte[] authData = ByteBuffer.allocate(37).put(sha256(rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) 0x05) // user present, user verified
                .putInt(counter).array();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(passkey.keys.getPrivate());
        signer.update(authData);
        signer.update(sha256(clientData));
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64(clientData))
                .put("authenticatorData", b64(authData))
                .put("signature", b64(signer.sign()))
                .put("userHandle", passkey.userHandle);
        return credential(passkey.credentialId, response).toString();
    }

    private static boolean names(JSONArray allowed, Passkey candidate) throws JSONException {
        for (int i = 0; i < allowed.length(); i++) {
            if (Arrays.equals(Base64.getUrlDecoder().decode(allowed.getJSONObject(i).getString("id")), candidate.credentialId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject credential(byte[] credentialId, JSONObject response) throws JSONException {
        return new JSONObject()
                .put("id", b64(credentialId))
                .put("rawId", b64(credentialId))
                .put("type", "public-key")
                .put("authenticatorAttachment", "platform")
                .put("response", response)
                .put("clientExtensionResults", new JSONObject());
    }

    private static byte[] clientData(String type, String challenge, String rpId) throws JSONException {
        // The challenge goes back as the unpadded base64url of its bytes.
        String echoed = b64(Base64.getUrlDecoder().decode(challenge));
        return new JSONObject().put("type", type).put("challenge", echoed).put("origin", "https://" + rpId)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The COSE_Key of a P-256 public key: {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}. */
    private static byte[] coseKey(ECPublicKey key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        head(out, 5, 5);
        head(out, 0, 1);
        head(out, 0, 2);
        head(out, 0, 3);
        head(out, 1, 6);
        head(out, 1, 0);
        head(out, 0, 1);
        head(out, 1, 1);
        bytes(out, coordinate(key.getW().getAffineX().toByteArray()));
        head(out, 1, 2);
        bytes(out, coordinate(key.getW().getAffineY().toByteArray()));
        return out.toByteArray();
    }

    private static byte[] coordinate(byte[] value) {
        byte[] fixed = new byte[32];
        int length = Math.min(value.length, 32);
        System.arraycopy(value, value.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /** A CBOR head: major type and argument (the lengths here stay below 65536). */
    private static void head(ByteArrayOutputStream out, int major, int argument) {
        if (argument < 24) {
            out.write(major << 5 | argument);
        } else if (argument < 256) {
            out.write(major << 5 | 24);
            out.write(argument);
        } else {
            out.write(major << 5 | 25);
            out.write(argument >> 8);
            out.write(argument & 0xff);
        }
    }

    private static void text(ByteArrayOutputStream out, String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        head(out, 3, utf8.length);
        out.writeBytes(utf8);
    }

    private static void bytes(ByteArrayOutputStream out, byte[] value) {
        head(out, 2, value.length);
        out.writeBytes(value);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static final class Passkey {
        final String rpId;
        final byte[] credentialId;
        final String userHandle;
        final KeyPair keys;
        int counter;

        Passkey(String rpId, byte[] credentialId, String userHandle, KeyPair keys) {
            this.rpId = rpId;
            this.credentialId = credentialId;
            this.userHandle = userHandle;
            this.keys = keys;
        }
    }
}
