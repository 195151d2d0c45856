/*
 * Persists a single Session as encrypted JSON in one preferences file and reads it back. save
 * builds the JSON, seals it through a KeystoreCipher under KEY_ALIAS and commits iv and ciphertext
 * together. load reverses this and turns any unreadable record into null, and current turns that
 * null into SessionMissingException. load, save and clear lock this object, so a write and a read
 * on one store never interleave.
 */
package app.halo.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import account.SessionMissingException;

/**
 * Keeps one account session in private preferences, encrypted with AES/GCM under a key in the
 * Android Keystore. The app has two: the signed-in session and the pending sign-out
 * (halo_pending_sign_out_v1), whose session is logged out at the next start if the server could
 * not be told at sign-out.
 */
public final class SessionStore {
    /** Preferences file of the signed-in session. */
    public static final String PREFERENCES = "halo_account_session_v1";

    /**
     * One alias for every SessionStore, so a store over another file, such as the pending
     * sign-out, uses the same keystore key.
     */
    private static final String KEY_ALIAS = "halo_account_session_key_v1";

    private final SharedPreferences prefs;
    private final KeystoreCipher cipher;

    /**
     * Accepts any preferences file, which is how a second file is used under the same key.
     */
    public SessionStore(SharedPreferences prefs, KeyStore keyStore) {
        this.prefs = prefs;
        this.cipher = new KeystoreCipher(keyStore, KEY_ALIAS);
    }

    /** The signed-in session's store (PREFERENCES), on the loaded Android Keystore. */
    public SessionStore(Context context) {
        // Uses the application context so no activity is held; fails with IllegalStateException
        // when the keystore cannot be loaded.
        this(context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
                KeystoreCipher.androidKeyStore());
    }

    /** The stored session, or null when none is stored or it can no longer be decrypted. */
    public synchronized Session load() {
        String iv = prefs.getString("iv", null);
        String ciphertext = prefs.getString("ciphertext", null);
        // A record missing either part reads as no session.
        if (iv == null || ciphertext == null) {
            return null;
        }
        try {
            // decrypt throws when the key is gone or the tag check fails, and throws
            // IllegalArgumentException on malformed base64; all of these end in the catch below.
            JSONObject json = new JSONObject(cipher.decrypt(iv, ciphertext));
            // deployment_id, product_id and provider are read with getString, so a stored session
            // lacking any of them fails here and load returns null; session_id and message may be
            // JSON null.
            return new Session(json.getString("bearer_token"), json.getString("tenant_id"), json.getString("account_id"),
                    json.getString("app_account_token"), Instant.parse(json.getString("expires_at")),
                    json.isNull("session_id") ? null : json.getString("session_id"),
                    json.isNull("message") ? null : json.getString("message"), json.getString("deployment_id"),
                    json.getString("product_id"), json.getString("provider"));
        } catch (GeneralSecurityException | JSONException | DateTimeParseException | IllegalArgumentException e) {
            // Logs only the exception, never the decrypted JSON, and then reports the session as
            // absent.
            Log.w("HaloSessionStore", "Stored Halo session unreadable: " + e);
            return null;
        }
    }

    /** The stored session, which must exist (expired or not: the caller checks expiresAt). */
    public Session current() {
        // Not synchronized itself: load takes the lock, so the null check sees the result of a
        // single read.
        Session session = load();
        if (session == null) {
            throw new SessionMissingException("halo_account_session_missing");
        }
        return session;
    }

    /** Replaces the stored session; written with commit, so a failed write throws here. */
    public synchronized void save(Session session) {
        try {
            // A null sessionId or message is written as JSON null, so its key is present and
            // load's isNull maps it back to null.
            JSONObject json = new JSONObject()
                    .put("bearer_token", session.token)
                    .put("tenant_id", session.tenantId)
                    .put("account_id", session.accountId)
                    .put("app_account_token", session.appAccountSubject)
                    .put("expires_at", session.expiresAt.toString())
                    .put("session_id", session.sessionId != null ? session.sessionId : JSONObject.NULL)
                    .put("message", session.message != null ? session.message : JSONObject.NULL)
                    .put("deployment_id", session.deploymentId)
                    .put("product_id", session.productId)
                    .put("provider", session.provider);
            // Every save seals with a fresh IV, so iv and ciphertext are only valid as a pair.
            String[] sealed = cipher.encrypt(json.toString());
            // One commit replaces both parts together; a false result is thrown as
            // halo_account_session_persistence_failed.
            if (!prefs.edit().putString("iv", sealed[0]).putString("ciphertext", sealed[1]).commit()) {
                throw new IllegalStateException("halo_account_session_persistence_failed");
            }
        } catch (GeneralSecurityException | JSONException e) {
            // The IllegalStateException thrown above is not caught here and leaves without a
            // cause; keystore and JSON failures get the same code with their cause attached.
            throw new IllegalStateException("halo_account_session_persistence_failed", e);
        }
    }

    /** Removes the stored session; true when the removal was written. */
    public synchronized boolean clear() {
        // Removes only iv and ciphertext; commit makes the result report whether the write
        // succeeded.
        return prefs.edit().remove("iv").remove("ciphertext").commit();
    }
}
