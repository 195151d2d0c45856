package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.halo.ApiClient;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;
import app.halo.session.SessionStore;
import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import clock.AndroidPlatform;
import clock.Deployment;
import clock.DeploymentVerifier;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.crypto.Cipher;

import org.json.JSONObject;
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
        HaloHost.install();
        HaloHost.grantVpnPermission();
        backend = HaloBackendStandIn.start(app);
        gateway = new GatewayStandIn("gw1.sdpn.halo.test", "node-standin-1", backend::isSignedByDeployment);
        backend.setGateway(gateway.endpoint(), gateway.nodeId(), gateway.certificateSha256(),
                List.of(GatewayStandIn.DNS_IPV4, GatewayStandIn.DNS_IPV6), List.of(GatewayStandIn.PUBLIC_IPV4));
        HaloHost.route(GatewayStandIn.PUBLIC_IPV4, gateway.port());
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
        ServiceController<HaloVpnService> service = startService(signInActivateAndRequest(true));
        HaloTunnelProofSnapshot connected = await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        assertTrue(connected.runtimeProfile);
        assertTrue(connected.killSwitchRequired && connected.killSwitchVerified);
        TunHost tun = TunHost.current();
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(2, tun.dnsServers.size());
        // Local network access is allowed by default: the private ranges stay off the tunnel.
        assertTrue(tun.excludedRoutes.contains("192.168.0.0/16"));

        // The proof is made again and the traffic keeps flowing.
        long sequence = connected.runtimeProof.sequence;
        HaloTunnelProofSnapshot later = await(s -> s.runtimeProof != null && s.runtimeProof.sequence > sequence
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
        ServiceController<HaloVpnService> service = startService(signInActivateAndRequest(true));
        HaloTunnelProofSnapshot connected = await(s -> "connected".equals(s.connectStage) && s.runtimeProof != null);
        HaloHost.run(2000);
        HaloTunnelProofSnapshot now = HaloTunnelProofStore.get();
        assertTrue(connected.killSwitchRequired);
        assertFalse(now.killSwitchVerified);
        assertFalse(HaloTunnelProofSnapshot.isKillSwitchSafe(now, System.currentTimeMillis()));
    }

    @Test
    public void anAccountWithoutEntitlementIsRefused() throws Exception {
        startService(signInActivateAndRequest(false));
        HaloTunnelProofSnapshot stopped = await(s -> "stopped".equals(s.connectStage) && !s.serviceActive);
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

    /** What sign-in, activation, the disclosure and the connect button leave behind. */
    private long signInActivateAndRequest(boolean entitled) throws Exception {
        ApiClient api = new ApiClient(new DeploymentVerifier(), new AndroidPlatform(app), app, () -> Boolean.TRUE);
        Deployment deployment = api.resolveDeployment(null);
        Session session = api.signInWithPassword(deployment, backend.reviewUsername(), backend.reviewPassword());
        new SessionStore(app).save(session);
        if (entitled) {
            backend.setEntitlement("review@vpn.example", "halo_plus_monthly", Instant.now().plus(Duration.ofDays(30)));
        }
        Activation activation = api.activate(session, deployment);
        // Stored as SqliteEventStoreWork stores it: AES/GCM under the activation store's key.
        ActivationStore store = new ActivationStore(app);
        JSONObject json = new JSONObject().put("activation_id", activation.activationId).put("tenant_id", activation.tenantId)
                .put("device_id", activation.deviceId).put("product_id", activation.productId)
                .put("activated_at", activation.activatedAt.toString());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey());
        byte[] sealed = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        assertTrue(store.prefs.edit().putString("iv", base64.encodeToString(cipher.getIV()))
                .putString("ciphertext", base64.encodeToString(sealed)).commit());
        app.getSharedPreferences("halo_vpn_disclosure", 0).edit().putString("accepted_version", "2026-11-17").commit();
        ConnectIntentStore intents = new ConnectIntentStore(app);
        intents.requestConnect();
        return intents.getConnectGeneration();
    }

    private static HaloTunnelProofSnapshot await(Predicate<HaloTunnelProofSnapshot> wanted) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            HaloHost.run(100);
            HaloTunnelProofSnapshot snapshot = HaloTunnelProofStore.get();
            if (snapshot != null && wanted.test(snapshot)) {
                return snapshot;
            }
        }
        throw new AssertionError("state not reached; last " + HaloTunnelProofStore.get());
    }
}
