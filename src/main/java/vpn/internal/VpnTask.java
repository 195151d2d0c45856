/*
 * A callable that runs one of three deferred calls, chosen by kind, over three untyped arguments:
 * a callback invocation that reports I/O failure, a connect-work result handler, or protection
 * issuing with counters supplied up front.
 */
package vpn.internal;

import app.halo.account.VpnConnectWork;

import app.callback.DispatchingCallback;

import app.protection.SdpnCounters;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class VpnTask implements Callable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Argument types must match kind, because call casts them without checks and a mismatch throws
     * ClassCastException.
     */
    public VpnTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        // The kind selects which deferred call this task runs.
        switch (this.kind) {
            case 0: {
                // Reports true when the callback failed with an I/O error.
                boolean failed = true;
                try {
                    if (false) {
                        // Lets the compiler accept the IOException handler below.
                        throw (IOException) null;
                    }
                    ((DispatchingCallback) this.first).invoke(this.second, this.third);
                    // Reached only when invoke returns normally; an IOException skips this line,
                    // while unchecked exceptions leave call.
                    failed = false;
                } catch (IOException e) {
                }
                return Boolean.valueOf(failed);
            }
            case 1:
                return ((VpnConnectWork) this.first).onResult((SessionRequest) this.second, (VpnStateHolder) this.third);
            // Any kind other than 0 or 1 lands here, and it runs the last step of
            // NetworkSessionTask with the counters already gathered.
            default: {
                LegacyProof legacy = (LegacyProof) this.first;
                SessionRequest validated = (SessionRequest) this.second;
                SdpnCounters sdpnCounters = (SdpnCounters) this.third;
                return legacy.empirical.issueProtectionWithRetry(validated.runtime, legacy.receipt, sdpnCounters);
            }
        }
    }
}
