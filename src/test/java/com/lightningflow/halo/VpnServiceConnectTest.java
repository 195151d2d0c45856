package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.GatewayStandIn;

import vpn.internal.ConnectIntentStore;

/**
 * HaloVpnService's connect loop against the backend, gateway and host stand-ins, for a device
 * that is signed in and activated (as the activity leaves it) and asked to connect: admission,
 * the verified runtime bundle, the gateway's control answer over pinned TLS, the packet tunnel,
 * the TUN, the runtime proof; then the user's disconnect. Without an entitlement the admission
 * refuses and the service ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class VpnServiceConnectTest {
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
    private Application app;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        hostkeystore.AndroidKeyStoreStandIn.install();
        backend = HaloBackendStandIn.start(app);
        gateway = ServiceRun.startGateway(backend, true);
    }

    @After
    public void stopStandIns() {
        // A service a test left running stops, so no loop of it reaches into the next test.
        if (service != null) {
            service.destroy();
        }
        HaloTunnelProofStore.clear();
        gateway.close();
        backend.close();
    }

    @Test
    public void connectsProvesProtectionAndDisconnects() throws Exception {
        ServiceController<HaloVpnService> service = startService(ServiceRun.signInActivateAndRequest(backend, true));
        HaloTunnelProofSnapshot connected = ServiceRun.await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        assertTrue(connected.runtimeProfile);
        assertTrue(connected.killSwitchRequired && connected.killSwitchVerified);
        TunHost tun = TunHost.current();
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(2, tun.dnsServers.size());
        // Local network access is allowed by default: the private ranges stay off the tunnel.
        assertTrue(tun.excludedRoutes.contains("192.168.0.0/16"));

        // The proof is made again and the traffic keeps flowing.
        long sequence = connected.runtimeProof.sequence;
        HaloTunnelProofSnapshot later = ServiceRun.await(s -> s.runtimeProof != null && s.runtimeProof.sequence > sequence
                && HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        assertTrue(later.rxPacketCounters > connected.rxPacketCounters);
        assertTrue(gateway.packetsToClients.get() > 0);

        service.withIntent(HaloVpnService.COMPANION.disconnectIntent(app)).startCommand(0, 2);
        assertNull(HaloTunnelProofStore.get());
        assertTrue(tun.closed);
        assertNull(new ConnectIntentStore(app).getConnectGeneration());
    }

    @Test
    public void aLeakingKillSwitchStaysUnprotected() throws Exception {
        TunHost.captureVpnSockets = false;
        ServiceController<HaloVpnService> service = startService(ServiceRun.signInActivateAndRequest(backend, true));
        HaloTunnelProofSnapshot connected = ServiceRun.await(s -> "connected".equals(s.connectStage) && s.runtimeProof != null);
        HaloHost.run(2000);
        HaloTunnelProofSnapshot now = HaloTunnelProofStore.get();
        assertTrue(connected.killSwitchRequired);
        assertFalse(now.killSwitchVerified);
        assertFalse(HaloTunnelProofSnapshot.isKillSwitchSafe(now, System.currentTimeMillis()));
    }

    @Test
    public void anAccountWithoutEntitlementIsRefused() throws Exception {
        startService(ServiceRun.signInActivateAndRequest(backend, false));
        HaloTunnelProofSnapshot stopped = ServiceRun.await(s -> "stopped".equals(s.connectStage) && !s.serviceActive);
        assertEquals("halo_entitlement_not_current", stopped.failureReason);
        assertTrue(TunHost.ESTABLISHED.isEmpty());
        assertNull(new ConnectIntentStore(app).getConnectGeneration());
    }

    private ServiceController<HaloVpnService> service;

    private ServiceController<HaloVpnService> startService(long generation) {
        service = Robolectric.buildService(HaloVpnService.class, HaloVpnService.COMPANION.connectIntent(app, generation))
                .create().startCommand(0, 1);
        return service;
    }
}
