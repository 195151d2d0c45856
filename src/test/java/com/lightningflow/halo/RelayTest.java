/*
 * Runs HaloVpnService under Robolectric against a local backend and gateway, and in most tests a
 * relay, with HaloHost mapping names and addresses onto local ports. Each test first sets up
 * routing, then signs in and starts the service. It then polls the proof snapshot store through
 * ServiceRun.await until the wanted state appears, and reads counters on the gateway and relay.
 * The shared fields are created in setup or by the helpers and torn down after every test in
 * reverse order.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.GatewayStandIn;
import standin.RelayStandIn;

/**
 * HaloVpnService's connect loop through the relay (a cloudflare_websocket assignment: signed relay
 * tickets from the backend, TLS WebSocket to the relay stand-in, which carries the bytes to the
 * gateway), and the in-place session refresh near the session's expiry: a refresh of the same
 * shape hands over a new session on the same TUN; one whose shape changed restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class RelayTest {
    // Address the relay's host name resolves to. HaloHost.route then points it at the relay's real
    // local port, so the value only has to agree between those two calls.
    private static final String RELAY_ADDRESS = "100.128.77.20";
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
    private RelayStandIn relay;
    private ServiceController<HaloVpnService> service;

    @Before
    public void startStandIns() throws Exception {
        // The backend comes first because the gateway registers with it and checks signatures
        // through it. Passing false leaves the gateway's public address unrouted, so each test
        // chooses how the gateway is reached.
        backend = AppRun.startBackend();
        gateway = ServiceRun.startGateway(backend, false);
    }

    @After
    public void stopStandIns() {
        // Null when a test started the service through the activity instead of startService.
        if (service != null) {
            service.destroy();
        }
        // The disconnect intent plus runServices also stops a service the activity started, which
        // the controller above does not own.
        RuntimeEnvironment.getApplication().stopService(HaloVpnService.COMPANION.disconnectIntent(RuntimeEnvironment.getApplication()));
        HaloHost.runServices();
        // Clears the last snapshot so the next test's awaits can't match a state left behind by
        // this one.
        HaloTunnelProofStore.clear();
        // The relay is closed before the gateway it forwards to, and the backend last because both
        // were built on its keys.
        if (relay != null) {
            relay.close();
        }
        gateway.close();
        backend.close();
    }

    /** Sessions go through the relay; only the relay's name leads anywhere, not the gateway's own address. */
    private void assignThroughTheRelay() throws Exception {
        // The backend must hand out relay assignments before the service starts. The relay only
        // has to be listening by then.
        backend.setRelayTransport(true);
        startRelay();
    }

    /** The relay in front of the gateway, under the gateway's host name. */
    private void startRelay() throws Exception {
        // The relay gets the backend's public key and key id to check each ticket, and it forwards
        // admitted bytes to the gateway's loopback port.
        relay = new RelayStandIn(gateway.hostName(), backend.publicKey(), backend.signingKeyId(),
                new InetSocketAddress("127.0.0.1", gateway.port()));
        relay.installTrust();
        // Name to address, then address to the relay's local port, so a connection to the relay's
        // name ends at the relay.
        HaloHost.host(relay.hostName(), RELAY_ADDRESS);
        HaloHost.route(RELAY_ADDRESS, relay.address().getPort());
    }

    @Test
    public void connectsThroughTheRelay() throws Exception {
        assignThroughTheRelay();
        startService();
        HaloTunnelProofSnapshot connected = ServiceRun.await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        // The baseline is taken after connecting, so the next await proves that fresh traffic from
        // the gateway reached the client.
        long packets = gateway.packetsToClients.get();
        ServiceRun.await(s -> gateway.packetsToClients.get() > packets);
        // The control channel and the packet tunnel each came through the relay on their own ticket.
        assertEquals(2, relay.admitted.get());
        assertEquals(0, relay.refused.get());
        // WebSocket client frames must be masked, so any count here would mean the client sent a
        // frame without its mask.
        assertEquals(0, relay.unmaskedFrames.get());
        assertTrue(connected.runtimeProfile);
    }

    @Test
    public void aDirectSessionWhoseAddressRefusesFallsBackToTheRelay() throws Exception {
        startRelay();
        // Nothing listens where the host routes the gateway's signed address: it refuses.
        int refusing;
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves a port
        // where nothing listens, so a connect there is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refusing = closed.getLocalPort();
        }
        // Only the direct path breaks. The relay, started first, stays reachable under the
        // gateway's host name.
        HaloHost.route(GatewayStandIn.PUBLIC_IPV4, refusing);
        HaloAccountActivity activity = AppRun.signInEntitled(backend);
        AppRun.click(activity, "Connect");
        // Through the activity, the consent dialog must be accepted before the service is asked to
        // connect.
        AppRun.find(activity.disclosureDialog.getWindow().getDecorView(), "Agree and continue").performClick();
        ServiceRun.await(s -> AppRun.texts(activity).contains("PROTECTED"));
        long packets = gateway.packetsToClients.get();
        ServiceRun.await(s -> gateway.packetsToClients.get() > packets);
        // The direct session's control channel and its packet tunnel each came through the relay.
        assertEquals(2, relay.admitted.get());
    }

    @Test
    public void aRelayTicketUnderAnotherKeyOrTooLongALifetimeIsRefused() throws Exception {
        assignThroughTheRelay();
        // A ticket under another key id but with a valid 60-second lifetime isolates the key
        // fault, so the service reports a shape failure rather than an expiry.
        backend.setRelayTicketFault("other-key", Duration.ofSeconds(60));
        startService();
        ServiceRun.await(s -> "sdpn_android_relay_ticket_shape_invalid".equals(s.failureReason));
        // Tickets may live 10 to 120 seconds.
        backend.setRelayTicketFault(null, Duration.ofSeconds(150));
        // The service keeps retrying after each failure, so a changed fault shows up on a later
        // attempt without restarting anything.
        ServiceRun.await(s -> "sdpn_android_relay_ticket_expired".equals(s.failureReason));
        // Neither faulty ticket got past the relay.
        assertEquals(0, relay.admitted.get());
        backend.setRelayTicketFault(null, Duration.ofSeconds(60));
        ServiceRun.await(s -> "connected".equals(s.connectStage));
        // Once the tickets are right, the same service connects and both channels are admitted.
        assertEquals(2, relay.admitted.get());
    }

    @Test
    public void aRefreshOfTheSameShapeKeepsTheTunAndOneThatChangedRestarts() throws Exception {
        // This test connects directly: the gateway's public address is routed to its port and no
        // relay runs.
        HaloHost.route(GatewayStandIn.PUBLIC_IPV4, gateway.port());
        startService();
        HaloTunnelProofSnapshot first = ServiceRun.await(s -> HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        TunHost tun = TunHost.current();
        // Count of TUNs built so far. An unchanged count after the refresh shows that no new
        // interface was established.
        int established = TunHost.ESTABLISHED.size();

        // Inside the last five minutes of the session's hour the service refreshes it in place.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(56));
        HaloTunnelProofSnapshot refreshed = ServiceRun.await(s -> !first.sessionId.equals(s.sessionId) && "connected".equals(s.connectStage)
                && HaloTunnelProofSnapshot.isKillSwitchSafe(s, System.currentTimeMillis()));
        assertSame(tun, TunHost.current());
        assertFalse(tun.closed);
        assertEquals(established, TunHost.ESTABLISHED.size());
        assertTrue(refreshed.killSwitchRequired);

        // The next refresh brings a session without the kill switch: it can't be reused, the
        // service connects again.
        backend.setKillSwitchAnswer(false);
        // Another 56 minutes moves past the refreshed session's own 55-minute mark.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(56));
        HaloTunnelProofSnapshot restarted = ServiceRun.await(s -> !s.killSwitchRequired && "connected".equals(s.connectStage));
        assertNotEquals(refreshed.sessionId, restarted.sessionId);
    }

    /** The account signed in with an entitlement through the activity, then the service asked to connect. */
    private void startService() {
        // The activity returned here is dropped, because startService writes the consent and the
        // connect request itself.
        AppRun.signInEntitled(backend);
        service = ServiceRun.startService();
    }
}
