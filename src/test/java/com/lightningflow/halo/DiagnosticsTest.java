/*
 * Checks how the tunnel's proof shows on the main screen and in Settings › Diagnostics. Tests sign
 * in an entitled account through the activity, then start HaloVpnService directly with ServiceRun
 * rather than through Connect. They read results from HaloTunnelProofStore, the screen texts and
 * the ShieldView. Teardown destroys the service if a test started one, then clears the proof store
 * before closing the gateway and backend.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;
import app.halo.ui.ProtectionState;
import app.halo.ui.ShieldView;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.GatewayStandIn;
import standin.WitnessStandIn;

/**
 * The runtime proof on screen: an entitled account signed in through the activity, the service connected
 * against the stand-ins; the tunnel's own proof turns the shield protected and the diagnostics
 * screen shows its trust rows, and a kill switch that leaks keeps it unprotected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class DiagnosticsTest {
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
    // Null until a test starts the service; teardown checks for that.
    private ServiceController<HaloVpnService> service;

    @Before
    public void startStandIns() throws Exception {
        backend = AppRun.startBackend();
        gateway = ServiceRun.startGateway(backend, true);
    }

    @After
    public void stopStandIns() {
        if (service != null) {
            service.destroy();
        }
        HaloTunnelProofStore.clear();
        gateway.close();
        backend.close();
    }

    @Test
    public void theProofTurnsTheScreenProtectedWithItsTrustRows() throws Exception {
        HaloAccountActivity activity = AppRun.signInEntitled(backend);
        service = ServiceRun.startService();
        AppRun.await("the protected screen", () -> AppRun.texts(activity).contains("PROTECTED"));
        assertTrue(AppRun.texts(activity).contains("Your connection is protected"));
        // The shield's own stage is checked as well as the texts, so both parts of the screen must
        // agree.
        assertEquals(ProtectionState.PROTECTED, shield(activity.getWindow().getDecorView()).state.stage);

        AppRun.click(activity, "Settings");
        // Settings must be on screen before Diagnostics can be found and clicked.
        AppRun.click(activity, "Diagnostics");
        List<String> rows = AppRun.texts(activity);
        // The headline row joins the stage and its label with a middle dot.
        assertTrue(rows.toString(), rows.contains("PROTECTED · Protected"));
        for (String row : List.of("✓ VPN tunnel", "✓ Routes", "✓ Encrypted transport", "✓ Session policy",
                "✓ Kill Switch", "✓ DNS", "✓ Last proof")) {
            assertTrue(row + " in " + rows, rows.contains(row));
        }
        assertTrue(rows.contains("On, enforced"));
        // Under the runtime profile the empirical rows do not apply: nothing on screen is unverified.
        assertTrue(rows.toString(), rows.stream().noneMatch(text -> text.startsWith("✗")));
        assertTrue(rows.contains("Signed and accepted"));

        // Back leaves diagnostics for settings.
        AppRun.click(activity, "‹ Back");
        assertTrue(AppRun.texts(activity).contains("Settings"));
    }

    @Test
    public void aLeakingKillSwitchStaysUnprotected() throws Exception {
        // Set before sign-in and the service start, so the tunnel is built with captureVpnSockets
        // off from the first connect.
        TunHost.captureVpnSockets = false;
        HaloAccountActivity activity = AppRun.signInEntitled(backend);
        service = ServiceRun.startService();
        // Keeps the snapshot taken when connected with a runtime proof, to compare with a later
        // one.
        HaloTunnelProofSnapshot connected = ServiceRun.await(s -> "connected".equals(s.connectStage) && s.runtimeProof != null);
        // Another 2000 of host running, so the snapshot read next reflects a later state than the
        // connected one.
        HaloHost.run(2000);
        HaloTunnelProofSnapshot now = HaloTunnelProofStore.get();
        assertTrue(connected.killSwitchRequired);
        assertFalse(now.killSwitchVerified);
        // The kill switch is required yet unverified, so isKillSwitchSafe is false at the current
        // time and the screen must not say PROTECTED.
        assertFalse(HaloTunnelProofSnapshot.isKillSwitchSafe(now, System.currentTimeMillis()));
        assertFalse(AppRun.texts(activity).contains("PROTECTED"));
    }

    /**
     * An assignment that is not runtime-enforced (under the kill switch, as its receipt needs):
     * the service proves it empirically through the witness, and the server's acceptance turns
     * the screen protected with the empirical row accepted.
     */
    @Test
    public void anEmpiricallyValidatedSessionTurnsTheScreenProtected() throws Exception {
        // try-with-resources closes the witness even when an assertion fails.
        try (WitnessStandIn witness = new WitnessStandIn("witness.halo.test", GatewayStandIn.PUBLIC_IPV4, "2a01:4f8:77::10")) {
            // The witness's host name resolves to one IPv4 and one IPv6 address. Each is routed to
            // the witness port and marked reachable at the gateway.
            HaloHost.host(witness.hostName, "100.128.78.20", "2a01:4f8:78::20");
            for (String address : List.of("100.128.78.20", "2a01:4f8:78::20")) {
                HaloHost.route(address, witness.port());
                gateway.reachable.add(java.net.InetAddress.getByName(address));
            }
            // The gateway forwards upstream queries to the witness.
            gateway.upstream.add(witness::query);
            // Before sign-in, switches the backend to the empirical profile with this witness and
            // gives it a kill switch answer of true.
            backend.setAssuranceProfile("cloudflare_empirical_android_v4", witness);
            backend.setKillSwitchAnswer(true);
            HaloAccountActivity activity = AppRun.signInEntitled(backend);
            service = ServiceRun.startService();
            AppRun.await("the protected screen", () -> AppRun.texts(activity).contains("PROTECTED"));
            // Acceptance of the empirical proof leaves a receipt id, which diagnostics must show
            // verbatim.
            assertTrue(HaloTunnelProofStore.get().empiricalReceiptId.startsWith("rcpt-"));
            AppRun.click(activity, "Settings");
            AppRun.click(activity, "Diagnostics");
            List<String> rows = AppRun.texts(activity);
            assertTrue(rows.toString(), rows.contains("✓ Empirical validation"));
            assertTrue(rows.toString(), rows.contains("Receipt " + HaloTunnelProofStore.get().empiricalReceiptId));

            // A subscription refresh syncs without the provider key; the next renewal still binds to it.
            long accepted = HaloTunnelProofStore.get().acceptanceExpiresAtMs;
            // Two Backs return from Diagnostics through Settings to the main screen; the
            // acceptance expiry was saved just before.
            AppRun.click(activity, "‹ Back");
            AppRun.click(activity, "‹ Back");
            AppRun.click(activity, "Refresh subscription");
            // Runs the host for 30,000 before waiting, giving the refresh and the renewal after it
            // time to happen.
            HaloHost.run(30_000);
            // A later acceptance expiry than the saved one shows the service renewed after the
            // refresh.
            ServiceRun.await(s -> s.acceptanceExpiresAtMs > accepted);
            HaloHost.run(2_000);
            // The screen stays protected across the refresh and the renewal.
            assertTrue(AppRun.texts(activity).contains("PROTECTED"));
            AppRun.click(activity, "Settings");
            AppRun.click(activity, "Diagnostics");
            rows = AppRun.texts(activity);
            assertTrue(rows.toString(), rows.contains("✓ Empirical validation"));
        }
    }

    private static ShieldView shield(View view) {
        // First ShieldView in tree order; with none visible it returns null and the caller's
        // .state access throws.
        return (ShieldView) AppRun.views(view).stream().filter(v -> v instanceof ShieldView).findFirst().orElse(null);
    }
}
