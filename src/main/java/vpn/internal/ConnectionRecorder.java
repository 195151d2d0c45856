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
    public final SessionRequest regionTouchHandler;
    public final Network network;
    public final String tag;
    public final HaloRuntimeEpoch epoch;

    public ConnectionRecorder(HaloVpnService haloVpnService, SessionRequest regionTouchHandler, Network network, String str, HaloRuntimeEpoch haloRuntimeEpoch) {
        this.service = haloVpnService;
        this.regionTouchHandler = regionTouchHandler;
        this.network = network;
        this.tag = str;
        this.epoch = haloRuntimeEpoch;
    }

    @Override // functions.Action
    public final Object invoke() {
        HaloVpnService haloVpnService = this.service;
        SessionRequest regionTouchHandler = this.regionTouchHandler;
        Network network = this.network;
        String str = this.tag;
        HaloRuntimeEpoch haloRuntimeEpoch = this.epoch;
        // An attempt is recorded only when the counters advanced. Otherwise the gate is left
        // untouched.
        if (HaloVpnService.countersAdvanced(regionTouchHandler.session, network, str, regionTouchHandler.runtime.allowedRoutes)) {
            HaloRuntimeGate haloRuntimeGate = haloVpnService.runtimeProofState;
            // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not
            // shift attempt times.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            haloRuntimeGate.markAttempt(haloRuntimeEpoch, elapsedRealtime);
        }
        // Returns the unit value either way, so the outcome shows only through the gate.
        return Unit.INSTANCE;
    }
}
