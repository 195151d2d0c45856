/*
 * Helpers that do what the app's screen would when a test needs the service. startGateway installs
 * the host network, grants the VPN permission and registers a gateway with the backend.
 * startService records consent and a connect request and starts HaloVpnService. await polls the
 * tunnel's proof store until a predicate holds. Tests call startGateway before startService so
 * that the backend can sign the gateway's addresses before the service asks for a session.
 */
package com.lightningflow.halo;

import android.app.Application;

import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.GatewayStandIn;

import vpn.internal.ConnectIntentStore;

/** Drives HaloVpnService without the screen: the connect request, the gateway, and the tunnel's snapshots. */
public final class ServiceRun {
    private ServiceRun() {
    }

    /**
     * For an account the activity signed in and activated: what the consent sheet and the connect
     * button leave behind, and the service started as Android starts it.
     */
    public static ServiceController<HaloVpnService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is private. commit writes synchronously, so the consent is already stored when
        // the service is created just below.
        app.getSharedPreferences("halo_vpn_disclosure", 0).edit().putString("accepted_version", "2026-11-17").commit();
        ConnectIntentStore intents = new ConnectIntentStore(app);
        // requestConnect runs before getConnectGeneration, so the intent carries the generation
        // this request produced.
        intents.requestConnect();
        // create followed by startCommand with flags 0 and start id 1 replays the lifecycle
        // Android runs for a started service.
        return Robolectric.buildService(HaloVpnService.class,
                HaloVpnService.COMPANION.connectIntent(app, intents.getConnectGeneration())).create().startCommand(0, 1);
    }

    /**
     * The host's internet network with the VPN permission granted, and the gateway stand-in whose
     * pin and addresses the backend signs; routed, its public address reaches it directly.
     */
    public static GatewayStandIn startGateway(HaloBackendStandIn backend, boolean routed) throws Exception {
        HaloHost.install();
        HaloHost.grantVpnPermission();
        // The gateway checks signatures through the backend's isSignedByDeployment, tying it to
        // this deployment's keys.
        GatewayStandIn gateway = new GatewayStandIn("gw1.sdpn.halo.test", "node-standin-1", backend::isSignedByDeployment);
        // The endpoint, node id, certificate pin, DNS addresses and public address registered here
        // are what the backend puts into the sessions it signs.
        backend.setGateway(gateway.endpoint(), gateway.nodeId(), gateway.certificateSha256(),
                List.of(GatewayStandIn.DNS_IPV4, GatewayStandIn.DNS_IPV6), List.of(GatewayStandIn.PUBLIC_IPV4));
        if (routed) {
            HaloHost.route(GatewayStandIn.PUBLIC_IPV4, gateway.port());
        }
        return gateway;
    }

    /** Lets the device run until the tunnel's snapshot is the wanted one. */
    public static HaloTunnelProofSnapshot await(Predicate<HaloTunnelProofSnapshot> wanted) throws Exception {
        // A one-slot array, because the lambda can't assign a local variable. It keeps the
        // snapshot that passed the test, so the caller gets exactly that one and not a newer read.
        HaloTunnelProofSnapshot[] seen = new HaloTunnelProofSnapshot[1];
        AppRun.await("the tunnel's state", () -> (seen[0] = HaloTunnelProofStore.get()) != null && wanted.test(seen[0]));
        return seen[0];
    }
}
