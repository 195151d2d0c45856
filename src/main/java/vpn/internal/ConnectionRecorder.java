/*
 * A deferred action that records a runtime proof attempt for an epoch, but only when the service
 * reports that the session's counters advanced on the given network and tag within the allowed
 * routes.
 */
package vpn.internal;

import android.net.Network;
import android.os.SystemClock;

import kotlin.Unit;

import com.lightningflow.halo.vpn.HaloVpnService;

import functions.Action;

import app.protection.HaloRuntimeEpoch;
import app.protection.HaloRuntimeGate;

public final class ConnectionRecorder implements Action {
    public final HaloVpnService service;
    public final SessionRequest validated;
    public final Network network;
    public final String tag;
    public final HaloRuntimeEpoch epoch;

    public ConnectionRecorder(HaloVpnService service, SessionRequest validated, Network network, String tag, HaloRuntimeEpoch epoch) {
        this.service = service;
        this.validated = validated;
        this.network = network;
        this.tag = tag;
        this.epoch = epoch;
    }

    @Override // functions.Action
    public final Object invoke() {
        if (HaloVpnService.countersAdvanced(validated.session, network, tag, validated.runtime.allowedRoutes)) {
            HaloRuntimeGate haloRuntimeGate = service.runtimeProofState;
            // Elapsed realtime is monotonic and keeps counting through device sleep, so attempt
            // times are unaffected by wall-clock changes.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            haloRuntimeGate.markAttempt(epoch, elapsedRealtime);
        }
        // Returns Unit whether or not an attempt was marked.
        return Unit.INSTANCE;
    }
}
