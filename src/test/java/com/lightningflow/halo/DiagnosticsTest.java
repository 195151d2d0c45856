package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import app.halo.ui.HaloTunnelProofStore;
import app.halo.ui.ProtectionState;
import app.halo.ui.ShieldView;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.host.TunHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.time.Duration;
import java.time.Instant;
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
import standin.WitnessStandIn;

import vpn.internal.ConnectIntentStore;

/**
 * Job 11 on screen: an entitled account signed in through the activity, the service connected
 * against the stand-ins; the tunnel's own proof turns the shield protected and the diagnostics
 * screen shows its trust rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})
public class DiagnosticsTest {
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;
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
        HaloAccountActivity activity = connectFromMainScreen();

        awaitScreen(activity, "PROTECTED");
        assertTrue(AppRun.texts(activity).contains("Your connection is protected"));
        assertEquals(ProtectionState.PROTECTED, shield(activity.getWindow().getDecorView()).state.stage);

        AppRun.click(activity, "Settings");
        AppRun.click(activity, "Diagnostics");
        List<String> rows = AppRun.texts(activity);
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

    /**
     * An assignment that is not runtime-enforced (under the kill switch, as its receipt needs):
     * the service proves it empirically through the witness, and the server's acceptance turns
     * the screen protected with the empirical row accepted.
     */
    @Test
    public void anEmpiricallyValidatedSessionTurnsTheScreenProtected() throws Exception {
        try (WitnessStandIn witness = new WitnessStandIn("witness.halo.test", GatewayStandIn.PUBLIC_IPV4, "2a01:4f8:77::10")) {
            HaloHost.host(witness.hostName, "100.128.78.20", "2a01:4f8:78::20");
            for (String address : List.of("100.128.78.20", "2a01:4f8:78::20")) {
                HaloHost.route(address, witness.port());
                gateway.reachable.add(java.net.InetAddress.getByName(address));
            }
            gateway.upstream.add(witness::query);
            backend.setAssuranceProfile("cloudflare_empirical_android_v4", witness);
            backend.setKillSwitchAnswer(true);
            HaloAccountActivity activity = connectFromMainScreen();

            awaitScreen(activity, "PROTECTED");
            assertTrue(HaloTunnelProofStore.get().empiricalReceiptId.startsWith("rcpt-"));
            AppRun.click(activity, "Settings");
            AppRun.click(activity, "Diagnostics");
            List<String> rows = AppRun.texts(activity);
            assertTrue(rows.toString(), rows.contains("✓ Empirical validation"));
            assertTrue(rows.toString(), rows.contains("Receipt " + HaloTunnelProofStore.get().empiricalReceiptId));
        }
    }

    /** An entitled account signed in on the main screen, and the service started as the connect button starts it. */
    private HaloAccountActivity connectFromMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        backend.setEntitlement("review@vpn.example", "halo_plus_monthly", Instant.now().plus(Duration.ofDays(30)));
        HaloAccountActivity activity = AppRun.launch(AppRun.launcherIntent());
        AppRun.await("setup", () -> activity.setupFinished);
        activity.setReviewerPanelVisible(true);
        activity.reviewerUsernameView.setText(backend.reviewUsername());
        activity.reviewerPasswordView.setText(backend.reviewPassword());
        activity.reviewerSignInButton.performClick();
        AppRun.await("the entitled account", () -> !activity.isFlowActive && activity.isSubscribed());

        // What the consent sheet and the connect button leave behind; the service runs as Android starts it.
        app.getSharedPreferences("halo_vpn_disclosure", 0).edit().putString("accepted_version", "2026-11-17").commit();
        ConnectIntentStore intents = new ConnectIntentStore(app);
        intents.requestConnect();
        service = Robolectric.buildService(HaloVpnService.class,
                HaloVpnService.COMPANION.connectIntent(app, intents.getConnectGeneration())).create().startCommand(0, 1);
        return activity;
    }

    /** Runs the host and the main looper until the screen shows the text. */
    private static void awaitScreen(HaloAccountActivity activity, String text) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            HaloHost.run(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (AppRun.texts(activity).contains(text)) {
                return;
            }
        }
        throw new AssertionError(text + " not shown; on screen " + AppRun.texts(activity) + "; proof " + HaloTunnelProofStore.get());
    }

    private static ShieldView shield(View view) {
        if (view instanceof ShieldView) {
            return (ShieldView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShieldView found = shield(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
