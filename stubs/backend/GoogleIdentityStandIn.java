// Stand-in: Google's ID token issuer (what Credential Manager's Google ID option returns), with a key it makes when first used, and the device's Google account sheet.
package backend;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.google.crypto.tink.subtle.Ed25519Verify;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues ID tokens "header.claims.signature" (unpadded base64url) bound to the nonce and audience
 * they were asked for, and lets the backend stand-in check them. Tokens live ten minutes.
 */
public final class GoogleIdentityStandIn {
    public static final String ISSUER = "https://accounts.google.com";
    /** The Google account signed in on the device; the account sheet offers it. */
    public static final String DEVICE_ACCOUNT = "halo.rider@gmail.example";

    private static boolean nextUserCancels;

    private static Ed25519Sign signer;
    private static byte[] publicKey;

    private GoogleIdentityStandIn() {
    }

    private static synchronized void ensureKey() throws GeneralSecurityException {
        if (signer == null) {
            Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
            signer = new Ed25519Sign(keys.getPrivateKey());
            publicKey = keys.getPublicKey();
        }
    }

    /** The user dismisses the next "Sign in with Google" sheet. */
    public static synchronized void setNextUserCancels(boolean cancels) {
        nextUserCancels = cancels;
    }

    /** True (once) when the user dismisses this sheet. */
    public static synchronized boolean takeUserCancel() {
        boolean cancels = nextUserCancels;
        nextUserCancels = false;
        return cancels;
    }

    /** A token for this Google account's email, bound to nonce, for the app's server client id. */
    public static synchronized String issue(String nonce, String email, String audience) {
        try {
            ensureKey();
            Instant now = Instant.now();
            Map<String, Object> header = new LinkedHashMap<>();
            // Signed with Ed25519 by a key made at first use; Google signs ID tokens with RS256
            // and names the key in a kid header.
            header.put("alg", "EdDSA");
            header.put("typ", "JWT");
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("iss", ISSUER);
            claims.put("aud", audience);
            // sub is a 21-digit hex slice of the email's SHA-256 here; Google's sub is a stable
            // numeric account id, not derived from the email.
            claims.put("sub", CanonicalJson.sha256Hex(email.trim().toLowerCase()).substring(0, 21));
            claims.put("email", email.trim().toLowerCase());
            claims.put("email_verified", true);
            claims.put("nonce", nonce);
            claims.put("iat", now.getEpochSecond());
            // Tokens live ten minutes here; Google's ID tokens expire after one hour.
            claims.put("exp", now.plusSeconds(600).getEpochSecond());
            String signed = b64(CanonicalJson.bytes(header)) + "." + b64(CanonicalJson.bytes(claims));
            return signed + "." + b64(signer.sign(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token's claims when this issuer signed it and it hasn't expired; null otherwise. */
    public static synchronized Map<String, Object> verify(String token) {
        try {
            ensureKey();
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            new Ed25519Verify(publicKey).verify(Base64.getUrlDecoder().decode(parts[2]),
                    (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (!ISSUER.equals(claims.optString("iss")) || claims.optLong("exp") <= Instant.now().getEpochSecond()) {
                return null;
            }
            return CanonicalJson.toMap(claims);
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
