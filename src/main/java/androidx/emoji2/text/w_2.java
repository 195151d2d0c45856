/*
 * Holds one of five roles chosen by kind, with up to four untyped values in c, d, e and f that
 * each role's methods cast back. Only a signer may call o and only a transport assertion n; on any
 * other kind the cast throws. Only kind 4 has value equality, value hashing and a readable
 * toString; every other kind keeps identity. The Google sign-in callbacks check the activity
 * first, then post UI changes to ActivityActionRunner on the UI thread.
 */
package androidx.emoji2.text;

import android.graphics.Typeface;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.lightningflow.halo.HaloAccountActivity;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Objects;

import app.googleid.GoogleIdCredential;
import app.googleid.GoogleIdParsingException;
import app.halo.ApiClient;
import app.halo.GoogleSignInChallenge;
import app.halo.account.ActivityActionRunner;
import app.halo.account.HaloSignInRunnable;
import clock.Deployment;

/**
 * R8 merged several classes of the same shape into this one; kind says which one an instance is,
 * and c, d, e, f hold that role's values:
 * <ul>
 * <li>0, no-arg: datatransport's ClientMetrics.Builder (c window, d drop groups, e global metrics,
 * f app namespace) and WorkInitializer (c executor, d event store, e scheduler, f guard); the
 * callers set the fields.</li>
 * <li>1: emoji2's MetadataRepo (c typeface, d metadata list).</li>
 * <li>2: the Google sign-in result callback (c activity, d api, e deployment, f challenge).</li>
 * <li>3: an Ed25519 signer over a 32-byte seed (c the Tink signer).</li>
 * <li>4: the verified transport assertion (c config SHA-256, d expires_at, e relay endpoint or
 * null, f relay expiry or null); equal by value.</li>
 * </ul>
 */
public final class w_2 implements c0.h_2 {
    public final int kind;
    /**
     * The four value fields are public and mutable, so kind-0 callers can fill them in after
     * construction; every other kind sets them in its constructor.
     */
    public Object c;
    public Object d;
    public Object e;
    public Object f;

    public w_2() {
        this.kind = 0;
    }

    public w_2(Typeface typeface, r0.b metadataList) {
        this.kind = 1;
        this.c = typeface;
        this.d = metadataList;
    }

    public w_2(HaloAccountActivity activity, ApiClient api, Deployment deployment, GoogleSignInChallenge challenge) {
        this.kind = 2;
        this.c = activity;
        this.d = api;
        this.e = deployment;
        this.f = challenge;
    }

    public w_2(byte[] seed) {
        this.kind = 3;
        try {
            // The seed goes to the Tink signer as is; a seed of the wrong length becomes an
            // IllegalArgumentException instead of the checked exception.
            this.c = new Ed25519Sign(seed);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Ed25519 private key must be 32 bytes", ex);
        }
    }

    /**
     * The relay endpoint and relay expiry may be null, and n then returns null.
     */
    public w_2(String configSha256, Instant expiresAt, String relayEndpoint, Instant relayExpiresAt) {
        this.kind = 4;
        this.c = configSha256;
        this.d = expiresAt;
        this.e = relayEndpoint;
        this.f = relayExpiresAt;
    }

    /** Signer: the 64-byte Ed25519 signature of data. */
    public final byte[] o(byte[] data) {
        try {
            // Works only for kind 3; on any other kind c is not an Ed25519Sign and the cast
            // throws.
            return ((Ed25519Sign) this.c).sign(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Transport assertion: the relay endpoint while the relay fallback is still valid at the given
     * time (strictly before its expiry), else null.
     */
    public final String n(Instant at) {
        String endpoint = (String) this.e;
        Instant relayExpiresAt = (Instant) this.f;
        // Expiry is exclusive: with relayExpiresAt 12:00:00, at 11:59:59 returns the endpoint and
        // at 12:00:00 returns null.
        if (endpoint == null || relayExpiresAt == null || at.compareTo(relayExpiresAt) >= 0) {
            return null;
        }
        return endpoint;
    }

    /** Google sign-in: Credential Manager's answer. Only a Google ID token goes on to the server. */
    @Override
    public final void onResult(Object result) {
        HaloAccountActivity activity = (HaloAccountActivity) this.c;
        c0.q_2 response = (c0.q_2) result;
        // A result that arrives once the activity is finishing or destroyed is dropped with no UI
        // update.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        c0.g_2 credential = response.a;
        GoogleIdCredential token;
        try {
            // Both the credential's class and its type string must match; any other credential
            // takes the same path as a token that fails to parse.
            if (!(credential instanceof c0.n_2)
                    || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.type)) {
                throw new IllegalStateException("halo_google_credential_invalid");
            }
            token = app.vpn.AppUtils.createGoogleIdCredential(credential.data);
        } catch (GoogleIdParsingException | IllegalStateException ex) {
            // Runner 6 is posted before handleAuthError, in the same order as the error callback
            // below.
            activity.runOnUiThread(new ActivityActionRunner(activity, 6));
            activity.handleAuthError(ex);
            return;
        }
        // The server call runs off the callback's (main) executor.
        activity.backgroundExecutor.execute(new HaloSignInRunnable((ApiClient) this.d, (Deployment) this.e, this.f, token, activity, 2));
    }

    /** Google sign-in: Credential Manager's error. A user's cancel is not an error of the account. */
    @Override
    public final void a(Object error) {
        HaloAccountActivity activity = (HaloAccountActivity) this.c;
        d0.e failure = (d0.e) error;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A user cancel posts runner 11 and returns without calling handleAuthError; every other
        // failure goes on to runner 6 and handleAuthError.
        if ("android.credentials.GetCredentialException.TYPE_USER_CANCELED".equals(failure.type)) {
            activity.runOnUiThread(new ActivityActionRunner(activity, 11));
            return;
        }
        activity.runOnUiThread(new ActivityActionRunner(activity, 6));
        activity.handleAuthError(failure);
    }

    @Override
    public final boolean equals(Object other) {
        // Every kind but 4 compares by identity, in step with identityHashCode below, so equal
        // objects keep equal hashes.
        if (this.kind != 4) {
            return this == other;
        }
        if (this == other) {
            return true;
        }
        // A kind-4 instance never equals an instance of another kind, even when the four fields
        // match.
        if (!(other instanceof w_2) || ((w_2) other).kind != 4) {
            return false;
        }
        w_2 that = (w_2) other;
        return Objects.equals(this.c, that.c) && Objects.equals(this.d, that.d)
                && Objects.equals(this.e, that.e) && Objects.equals(this.f, that.f);
    }

    @Override
    public final int hashCode() {
        if (this.kind != 4) {
            return System.identityHashCode(this);
        }
        // Objects.hash accepts the null relay fields, so an assertion without a relay still hashes
        // by value.
        return Objects.hash(this.c, this.d, this.e, this.f);
    }

    @Override
    public final String toString() {
        if (this.kind != 4) {
            // Every other kind uses Object's class-and-hash form, so held values such as the
            // signer are never printed.
            return super.toString();
        }
        return "VerifiedTransportAssertion(configSha256=" + this.c + ", expiresAt=" + this.d
                + ", relayEndpoint=" + this.e + ", relayExpiresAt=" + this.f + ')';
    }
}
