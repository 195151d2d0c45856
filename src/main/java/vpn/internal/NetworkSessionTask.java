/*
 * A callable that issues protection for a validated session's runtime, using the legacy receipt
 * and the best traffic counters available, and prefers counters the service observes on a network.
 */
package vpn.internal;

import android.net.Network;

import com.lightningflow.halo.vpn.HaloVpnService;

import app.protection.SdpnCounters;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class NetworkSessionTask implements Callable {
    public final Network network;
    public final LegacyProof legacy;
    public final SessionRequest validated;
    public final HaloVpnService service;
    public final String tag;

    public NetworkSessionTask(Network network, LegacyProof legacy, SessionRequest validated, HaloVpnService service, String tag) {
        this.network = network;
        this.legacy = legacy;
        this.validated = validated;
        this.service = service;
        this.tag = tag;
    }

    /**
     * Checked crypto and JSON exceptions from issuing are not caught here, so they propagate out
     * of call to its caller.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() throws NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        SdpnCounters sdpnCounters = null;
        if (network != null) {
            // The wait is keyed by session, network, tag and the request's allowed routes, the
            // same arguments that ConnectionRecorder passes to countersAdvanced.
            sdpnCounters = service.awaitCounters(validated.session, network, tag, validated.runtime.allowedRoutes);
        }
        // readCounters() runs only when no counters were obtained, either because network was
        // null or because awaitCounters returned null.
        return legacy.empirical.issueProtectionWithRetry(validated.runtime, legacy.receipt, sdpnCounters != null ? sdpnCounters : validated.session.readCounters());
    }
}
