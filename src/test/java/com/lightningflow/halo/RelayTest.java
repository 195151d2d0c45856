package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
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

import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowSystemClock;

import standin.GatewayStandIn;
import standin.RelayStandIn;

import vpn.internal.ConnectIntentStore;

/**
 * HaloVpnService's connect loop through the relay (a cloudflare_websocket assignment: signed relay
 * tickets from the backend, TLS WebSocket to the relay stand-in, which carries the bytes to the
 * gateway), and the in-place session refresh near the session's expiry: a refresh of the same
 * shape hands over a new session on the same TUN; one whose shape changed restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class RelayTest {
    private static final String RELAY_ADDRESS = "100.128.77.20";
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
    private RelayStandIn relay;
    private Application app;
    private ServiceController<HaloVpnService> service;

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
    }

    @After
    public void stopStandIns() {
        if (service != null) {
            service.destroy();
        }
        HaloTunnelProofStore.clear();
        if (relay != null) {
            relay.close();
        }
        gateway.close();
        backend.close();
    }

    /** Sessions go through the relay; only the relay's name leads anywhere, not the gateway's own address. */
    private void assignThroughTheRelay() throws Exception {
        backend.setRelayTransport(true);
        relay = new RelayStandIn(gateway.hostName(), backend.publicKey(), backend.signingKeyId(),
                new InetSocketAddress("127.0.0.1", gateway.port()));
        relay.installTrust();
        HaloHost.host(relay.hostName(), RELAY_ADDRESS);
        HaloHost.route(RELAY_ADDRESS, relay.address().getPort());
    }

    @Test
    public void connectsThroughTheRelay() throws Exception {
        assignThroughTheRelay();
        startService(signInActivateAndRequest());
        HaloTunnelProofSnapshot connected = await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        long packets = gateway.packetsToClients.get();
        await(s -> gateway.packetsToClients.get() > packets);
        // The control channel and the packet tunnel each came through the relay on their own ticket.
        assertEquals(2, relay.admitted.get());
        assertEquals(0, relay.refused.get());
        assertEquals(0, relay.unmaskedFrames.get());
        assertTrue(connected.runtimeProfile);
    }

    @Test
    public void aRelayTicketUnderAnotherKeyOrTooLongALifetimeIsRefused() throws Exception {
        assignThroughTheRelay();
        backend.setRelayTicketFault("other-key", Duration.ofSeconds(60));
        startService(signInActivateAndRequest());
        await(s -> "sdpn_android_relay_ticket_shape_invalid".equals(s.failureReason));
        // Tickets may live 10 to 120 seconds.
        backend.setRelayTicketFault(null, Duration.ofSeconds(150));
        await(s -> "sdpn_android_relay_ticket_expired".equals(s.failureReason));
        assertEquals(0, relay.admitted.get());
        backend.setRelayTicketFault(null, Duration.ofSeconds(60));
        await(s -> "connected".equals(s.connectStage));
        assertEquals(2, relay.admitted.get());
    }

    @Test
    public void aRefreshOfTheSameShapeKeepsTheTunAndOneThatChangedRestarts() throws Exception {
        HaloHost.route(GatewayStandIn.PUBLIC_IPV4, gateway.port());
        startService(signInActivateAndRequest());
        HaloTunnelProofSnapshot first = await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        TunHost tun = TunHost.current();
        int established = TunHost.ESTABLISHED.size();

        // Inside the last five minutes of the session's hour the service refreshes it in place.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(56));
        HaloTunnelProofSnapshot refreshed = await(s -> !first.sessionId.equals(s.sessionId) && "connected".equals(s.connectStage)
                && HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        assertSame(tun, TunHost.current());
        assertFalse(tun.closed);
        assertEquals(established, TunHost.ESTABLISHED.size());
        assertTrue(refreshed.killSwitchRequired);

        // The next refresh brings a session without the kill switch: it can't be reused, the
        // service connects again.
        backend.setKillSwitchAnswer(false);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(56));
        HaloTunnelProofSnapshot restarted = await(s -> !s.killSwitchRequired && "connected".equals(s.connectStage));
        assertNotEquals(refreshed.sessionId, restarted.sessionId);
    }

    private void startService(long generation) {
        service = Robolectric.buildService(HaloVpnService.class, HaloVpnService.COMPANION.connectIntent(app, generation))
                .create().startCommand(0, 1);
    }

    /** What sign-in, activation (entitled), the disclosure and the connect button leave behind. */
    private long signInActivateAndRequest() throws Exception {
        ApiClient api = new ApiClient(new DeploymentVerifier(), new AndroidPlatform(app), app, () -> Boolean.TRUE);
        Deployment deployment = api.resolveDeployment(null);
        Session session = api.signInWithPassword(deployment, backend.reviewUsername(), backend.reviewPassword());
        new SessionStore(app).save(session);
        backend.setEntitlement("review@vpn.example", "halo_plus_monthly", Instant.now().plus(Duration.ofDays(30)));
        Activation activation = api.activate(session, deployment);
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
