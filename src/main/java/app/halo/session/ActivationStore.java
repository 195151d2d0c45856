/*
 * Reads, clears and numbers this device's activation record in one preferences file. current()
 * decrypts the stored JSON through a KeystoreCipher under its own alias and rebuilds an
 * Activation. It turns any decrypt, parse or id failure into null, so callers treat an unreadable
 * record the same as an absent one. Reads and clear() lock this object, while nextSequence locks
 * the SharedPreferences instance, so stores opened over the same file count together.
 */
package app.halo.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import text.BlankChecker;

/**
 * This device's activation, kept encrypted in private preferences, and the per-purpose request
 * sequence numbers that go with the device's signed requests.
 *
 * The activation is written by SqliteEventStoreWork.onValue under this object's lock: "iv",
 * "ciphertext" (AES/GCM under getKey(), unpadded base64url) and "owner_subject_sha256" in one
 * commit. The sequences live in the same file under "sequence.<purpose>" and survive clear(), so
 * a number is never handed out twice on this installation.
 */
public final class ActivationStore {
    /** Preferences file of the activation. */
    public static final String PREFERENCES = "halo_activation_v1";
    /** Activation and device ids: 1 to 128 characters from letters, digits and "._:-". */
    public static final BlankChecker ID_PATTERN = new BlankChecker("^[A-Za-z0-9._:-]{1,128}$");

    /**
     * The activation key's alias, distinct from the session store's, so each store has its own
     * keystore key.
     */
    private static final String KEY_ALIAS = "halo_activation_key_v1";

    /**
     * The file holding iv, ciphertext, owner_subject_sha256 and the sequence.<purpose> counters.
     */
    public final SharedPreferences prefs;
    private final KeystoreCipher cipher;

    /**
     * Uses whatever preferences and keystore are passed; the cipher is always bound to KEY_ALIAS
     * on that keystore.
     */
    public ActivationStore(SharedPreferences prefs, KeyStore keyStore) {
        this.prefs = prefs;
        this.cipher = new KeystoreCipher(keyStore, KEY_ALIAS);
    }

    /** The app's activation store (PREFERENCES), on the loaded Android Keystore. */
    public ActivationStore(Context context) {
        // Uses the application context so the store keeps no activity alive; androidKeyStore()
        // throws IllegalStateException when the keystore cannot be loaded.
        this(context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
                KeystoreCipher.androidKeyStore());
    }

    /** The AES key the activation is encrypted with (made in the keystore on first use). */
    public Key getKey() {
        // Creates the key when it is missing, unlike decrypt, so writing a first activation has a
        // key to use; keystore failures surface as IllegalStateException
        // halo_keystore_unavailable.
        try {
            return cipher.key();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("halo_keystore_unavailable", e);
        }
    }

    /** Whether an activation is stored (readable or not). */
    public synchronized boolean hasStoredActivation() {
        // Checks only that ciphertext is present, so this can be true while current() returns null
        // for an unreadable record.
        return prefs.contains("ciphertext");
    }

    /**
     * The stored activation, or null when none is stored or it can no longer be read (its key is
     * gone or its ids fail ID_PATTERN): the device then has to be activated again.
     */
    public synchronized Activation current() {
        String iv = prefs.getString("iv", null);
        String ciphertext = prefs.getString("ciphertext", null);
        // Both parts are needed; a record missing either one reads as no activation.
        if (iv == null || ciphertext == null) {
            return null;
        }
        try {
            // decrypt never creates a key, so a lost key throws GeneralSecurityException and lands
            // in the catch below; malformed base64 throws IllegalArgumentException, which is
            // caught there too.
            JSONObject json = new JSONObject(cipher.decrypt(iv, ciphertext));
            JSONObject bound = json.optJSONObject("account_entitlement");
            // The account_entitlement object is optional, but once it is present all five of its
            // fields are required: a missing one throws JSONException and the whole activation
            // reads as null.
            AccountEntitlement entitlement = bound == null ? null : new AccountEntitlement(bound.getString("entitlement_id"),
                    bound.getString("deployment_id"), bound.getString("account_sha256"), bound.getString("source"),
                    bound.getString("environment"));
            // product_id that is absent or JSON null becomes null either way; accountBinding is
            // always null here because the stored form does not carry it.
            Activation activation = new Activation(json.getString("activation_id"), json.getString("tenant_id"),
                    json.getString("device_id"), json.isNull("product_id") ? null : json.optString("product_id", null),
                    Instant.parse(json.getString("activated_at")), entitlement, null);
            // Ids that decrypt correctly are still rejected when they fall outside ID_PATTERN,
            // while tenantId is not checked; an activation id of 129 characters, or one containing
            // a space, makes current() return null.
            if (!ID_PATTERN.matches(activation.activationId) || !ID_PATTERN.matches(activation.deviceId)) {
                throw new IllegalArgumentException("halo_activation_id_invalid");
            }
            return activation;
        } catch (GeneralSecurityException | JSONException | DateTimeParseException | IllegalArgumentException e) {
            Log.w("HaloActivationStore", "Stored Halo activation unreadable: " + e);
            return null;
        }
    }

    /** Removes the activation (not the sequences); true when the removal was written. */
    public synchronized boolean clear() {
        // Removes only the three activation keys, so the sequence.<purpose> counters keep rising
        // after re-activation; commit is synchronous, so the result tells whether the removal was
        // written.
        return prefs.edit().remove("iv").remove("ciphertext").remove("owner_subject_sha256").commit();
    }

    /**
     * The next sequence number for purpose ("device_sync", "device_continuity", "relay_ticket",
     * "protection_evidence", ...): 1 the first time, then one more than the last, committed before
     * it is returned. Stores over the same file share the count.
     */
    public long nextSequence(String purpose) {
        // Each purpose has its own counter, so for example device_sync and relay_ticket never draw
        // from the same count.
        String key = "sequence." + purpose;
        // Locks the SharedPreferences object rather than this store, so two ActivationStore
        // instances over the same file still hand out distinct numbers, given that Android returns
        // one shared instance per preferences name.
        synchronized (prefs) {
            // A missing key reads as 0 and a negative stored value is raised to 0, so the first
            // number is 1; a stored 7 yields 8.
            long next = Math.max(prefs.getLong(key, 0L), 0L) + 1L;
            // The new value is committed before it is returned, so a number a caller has used is
            // not handed out again after a crash; a failed commit throws and returns no number.
            if (!prefs.edit().putLong(key, next).commit()) {
                throw new IllegalStateException("halo_sequence_persistence_failed");
            }
            return next;
        }
    }
}
