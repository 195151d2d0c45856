/*
 * Exercises the main screen's connect path under Robolectric, with TunHost.Builder and
 * HaloHost.HostNetwork as shadows. Each test signs in an entitled account, taps Connect and works
 * the consent sheet. It then checks the stored connect request, the tunnel TunHost records and the
 * screen.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lightningflow.halo.AppRun.await;

import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GatewayStandIn;

import vpn.internal.ConnectIntentStore;

/** Connecting from the main screen: consent, VPN permission, the service's tunnel, disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class ConnectTest {
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
    private HaloAccountActivity activity;

    @Before
    public void start() throws Exception {
        backend = AppRun.startBackend();
        gateway = ServiceRun.startGateway(backend, true);
    }

    @After
    public void stop() throws Exception {
        // The service stops, so no loop of it reaches into the next test class.
        activity.getConnectIntentStore().clearConnectRequest();
        // stopService identifies the service by the intent's component only, so the disconnect
        // intent just names HaloVpnService. Teardown reads activity here, so every test must
        // assign it.
        RuntimeEnvironment.getApplication().stopService(com.lightningflow.halo.vpn.HaloVpnService.COMPANION.disconnectIntent(activity));
        // Lets the stop run through the host before the gateway and backend close.
        HaloHost.runServices();
        // Clears the proof so the next test does not start with this one's snapshot.
        HaloTunnelProofStore.clear();
        gateway.close();
        backend.close();
    }

    @Test
    public void connectsFromTheMainScreenAndDisconnects() throws Exception {
        activity = AppRun.signInEntitled(backend);
        AppRun.await("the main screen", () -> AppRun.texts(activity).contains("Connect"));
        AppRun.click(activity, "Connect");
        // The consent sheet the first time: "Not now" drops the request.
        clickInSheet("Not now");
        assertFalse(activity.getConnectIntentStore().isConnectRequested());

        // Agreed: the choice is stored, Android's permission is there, the service starts.
        AppRun.click(activity, "Connect");
        clickInSheet("Agree and continue");
        // Agreeing writes accepted_version into the halo_vpn_disclosure preferences, opened here
        // with mode 0 (private).
        assertTrue(activity.getSharedPreferences("halo_vpn_disclosure", 0).contains("accepted_version"));
        assertTrue(activity.getConnectIntentStore().isConnectRequested());
        await("the protected screen", () -> AppRun.texts(activity).contains("PROTECTED"));
        TunHost tun = TunHost.current();
        assertFalse(tun.closed);
        // Both default routes, so all IPv4 and IPv6 traffic enters the tunnel apart from the
        // excluded routes.
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(2, tun.dnsServers.size());
        // Local network access is allowed by default: the private ranges stay off the tunnel.
        assertTrue(tun.excludedRoutes.contains("192.168.0.0/16"));
        // A packet count above zero shows the gateway sent traffic back through the connection,
        // not just that the tunnel exists.
        await("traffic from the gateway", () -> gateway.packetsToClients.get() > 0);

        AppRun.click(activity, "Disconnect");
        await("the unprotected screen", () -> AppRun.texts(activity).contains("UNPROTECTED"));
        // The TunHost captured while protected is checked, so the test sees that very tunnel
        // closed.
        assertTrue(tun.closed);
        assertNull(HaloTunnelProofStore.get());
        assertTrue(activity.getConnectIntentStore().prefs.getBoolean("user_disconnected", false));
    }

    @Test
    public void anEntitlementThatEndedIsRefusedBeforeTheTunnel() throws Exception {
        activity = AppRun.signInEntitled(backend);
        AppRun.await("the main screen", () -> AppRun.texts(activity).contains("Connect"));
        // Removed only after the main screen showed Connect, so the activity's own view is out of
        // date and the refusal has to come from the service's check.
        backend.clearEntitlement("review@vpn.example");
        AppRun.click(activity, "Connect");
        clickInSheet("Agree and continue");
        // The service's admission asks the backend, which has nothing active: no tunnel comes up.
        await("the refusal", () -> AppRun.texts(activity).contains("Your Halo SuperVPN subscription has ended. Renew to connect again."));
        assertTrue(AppRun.texts(activity).contains("SUBSCRIPTION NEEDED"));
        assertTrue(TunHost.ESTABLISHED.isEmpty());
        // A fresh ConnectIntentStore reads the stored preferences, showing the refusal also
        // removed the connect generation.
        assertNull(new ConnectIntentStore(activity).getConnectGeneration());
    }

    /** Clicks a button of the consent sheet. */
    private void clickInSheet(String label) {
        // The sheet has its own window, so it is searched there rather than in the activity's
        // decor view that AppRun.click uses. A missing label gives null and then a
        // NullPointerException.
        AppRun.find(activity.disclosureDialog.getWindow().getDecorView(), label).performClick();
    }
}
