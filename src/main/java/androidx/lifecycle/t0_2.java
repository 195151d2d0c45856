/*
 * Holds one of six roles with its three values in d, e_2 and f; kind is fixed by whichever
 * constructor ran. Only the builder role starts empty: y and direct writes to e_2 and f fill it in
 * before a builds an EventContext. The verifier and scheduler methods check kind first and throw
 * IllegalStateException for any other role.
 */
package androidx.lifecycle;

import android.content.Context;

import com.google.crypto.tink.subtle.Ed25519Verify;

import encoding.EventPriority;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import transport.EventContext;
import vpn.internal.p;

/**
 * One class that R8 merged from several three-field holders; kind says which one an instance is,
 * and d, e_2 and f mean what that role gives them:
 * <ul>
 * <li>TRANSPORT_CONTEXT_BUILDER: d backend name, e_2 extras (byte[]), f priority; y sets the name,
 * a builds the transport.EventContext.</li>
 * <li>ED25519_VERIFY: d the raw 32-byte public key, e_2 the output prefix, f the message suffix
 * (both empty for a raw key); q checks a signature without the prefix.</li>
 * <li>UPLOAD_REQUEST: d the URL, e_2 the request body, f the API key (or null).</li>
 * <li>CREATION_CONTEXT: d the Context, e_2 the wall clock, f the monotonic clock.</li>
 * <li>WORK_SCHEDULER: d the Executor, e_2 the upload action; u schedules one upload.</li>
 * <li>DEVICE_KEYS: d the device id, e_2 the device's P-256 PrivateKey, f its public key
 * (unpadded base64url of the X.509 encoding).</li>
 * </ul>
 */
public final class t0_2 {
    /**
     * One value of kind per constructor; no two roles share a value.
     */
    public static final int TRANSPORT_CONTEXT_BUILDER = 0;
    public static final int ED25519_VERIFY = 1;
    public static final int UPLOAD_REQUEST = 2;
    public static final int CREATION_CONTEXT = 3;
    public static final int WORK_SCHEDULER = 4;
    public static final int DEVICE_KEYS = 5;

    public final int kind;
    public Object d;
    public Object e_2;
    public Object f;

    /** TransportContext.Builder: everything unset until the setters run. */
    public t0_2() {
        this.kind = TRANSPORT_CONTEXT_BUILDER;
    }

    /** Ed25519Verify for a raw public key with the given output prefix and message suffix. */
    public t0_2(byte[] publicKey, byte[] outputPrefix, byte[] messageSuffix) {
        this.kind = ED25519_VERIFY;
        // Checked before the copy, so a wrong-length key never produces a verifier; a null key
        // throws NullPointerException here.
        if (publicKey.length != 32) {
            throw new IllegalArgumentException("Given public key's length is not 32.");
        }
        // The key is cloned, so later changes to the caller's array don't change what q verifies
        // against; the prefix and suffix arrays are kept by reference.
        this.d = publicKey.clone();
        this.e_2 = outputPrefix;
        this.f = messageSuffix;
    }

    /** CctTransportBackend.HttpRequest. */
    public t0_2(URL url, Object requestBody, String apiKey) {
        this.kind = UPLOAD_REQUEST;
        this.d = url;
        this.e_2 = requestBody;
        this.f = apiKey;
    }

    /** CreationContextFactory. */
    public t0_2(Context context, p wallClock, p monotonicClock) {
        this.kind = CREATION_CONTEXT;
        this.d = context;
        this.e_2 = wallClock;
        this.f = monotonicClock;
    }

    /** WorkScheduler: u hands each context and attempt number to the upload action on the executor. */
    public t0_2(Executor executor, BiConsumer<EventContext, Integer> upload) {
        this.kind = WORK_SCHEDULER;
        this.d = executor;
        this.e_2 = upload;
    }

    /** The device key triple that ApiClient's device key store loads. */
    public t0_2(String deviceId, PrivateKey privateKey, String publicKeyB64Url) {
        this.kind = DEVICE_KEYS;
        this.d = deviceId;
        this.e_2 = privateKey;
        this.f = publicKeyB64Url;
    }

    /** TransportContext.Builder.setBackendName. */
    public t0_2 y(String backendName) {
        // Null is refused when it is set, so the error points at the setter and not at a later
        // build.
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        this.d = backendName;
        return this;
    }

    /** TransportContext.Builder.build. */
    public EventContext a() {
        if (d == null || f == null) {
            // Every missing property goes into one message: with neither set, it reads "Missing
            // required properties: backendName priority". Extras in e_2 may stay null.
            throw new IllegalStateException("Missing required properties:" + (d == null ? " backendName" : "")
                    + (f == null ? " priority" : ""));
        }
        return new EventContext((String) d, (byte[]) e_2, (EventPriority) f);
    }

    /** Ed25519Verify without the output prefix: throws unless signature is valid for data. */
    public void q(byte[] signature, byte[] data) throws GeneralSecurityException {
        // Only the ED25519_VERIFY role holds a key in d, so every other role is refused before the
        // cast.
        if (kind != ED25519_VERIFY) {
            throw new IllegalStateException("not a verifier");
        }
        // Builds a new Tink verifier from the stored key on every call; the prefix and suffix in
        // e_2 and f are not used here.
        new Ed25519Verify((byte[]) d).verify(signature, data);
    }

    /**
     * WorkScheduler.schedule. The upload runs as soon as the executor takes it, so a forced and
     * an unforced request schedule alike.
     */
    @SuppressWarnings("unchecked")
    public void u(EventContext context, int attemptNumber, boolean force) {
        if (kind != WORK_SCHEDULER) {
            throw new IllegalStateException("not a scheduler");
        }
        // Returns once the task is handed to the executor; the upload, and any exception it
        // throws, runs on the executor's thread.
        BiConsumer<EventContext, Integer> upload = (BiConsumer<EventContext, Integer>) e_2;
        ((Executor) d).execute(() -> upload.accept(context, attemptNumber));
    }
}
