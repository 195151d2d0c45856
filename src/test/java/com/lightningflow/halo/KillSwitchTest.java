/*
 * Checks the kill switch and the local network access toggle. Flipping the kill switch is stored
 * and shown only after the backend confirms the new state in a device sync; a contrary answer
 * stores nothing and shows an error. The local network toggle saves its preference and restarts a
 * wanted VPN with the current connect generation, or below API 33 only shows a message. Each test
 * signs in against a fresh backend through signInEntitled, which fills the fields that stopBackend
 * closes afterwards. The last test installs the HaloHost.HostVpnService shadow so the system
 * reports lockdown, then reads both the live warning and the remembered one.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Switch;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The kill switch (confirmed by the server through a device sync) and local network access. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    /**
     * This stays null until signInEntitled runs, hence the null check in stopBackend.
     */
    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void turningTheKillSwitchOffIsConfirmedByTheServerStoredAndShown() {
        signInEntitled();
        assertTrue(toggle("Kill Switch").isChecked());
        // The request count is taken before the tap, so only the requests the tap caused are
        // searched below.
        int requests = backend.requestLog().size();

        AppRun.click(activity, "Kill Switch");
        // The in-progress text is read right after the click and before waiting, because the
        // confirmation arrives asynchronously.
        assertTrue(AppRun.texts(activity).contains("Confirming the Kill Switch change with Halo SuperVPN…"));
        // This waits until the activity clears killSwitchChanging, which happens once the server's
        // answer has been handled, whichever way it went.
        AppRun.await("the confirmation", () -> !activity.killSwitchChanging);

        assertTrue(backend.requestLog().subList(requests, backend.requestLog().size()).contains("POST /api/v1/halo/devices/sync"));
        // The default of true makes this assertion fail if nothing was stored, so it proves that
        // false was written.
        assertFalse(preferences().getBoolean("kill_switch_enabled", true));
        assertFalse(toggle("Kill Switch").isChecked());
        assertFalse(AppRun.texts(activity).contains("The Kill Switch change wasn’t confirmed. Try again."));
    }

    @Test
    public void aServerAnsweringTheOtherStateStoresNothing() {
        signInEntitled();
        // From here the backend answers that the kill switch is still on, the opposite of what the
        // tap asks for.
        backend.setKillSwitchAnswer(true);

        AppRun.click(activity, "Kill Switch");
        AppRun.await("the answer", () -> !activity.killSwitchChanging);

        // contains is used rather than getBoolean because any stored value, even the old one,
        // would be wrong here.
        assertFalse(preferences().contains("kill_switch_enabled"));
        assertTrue(toggle("Kill Switch").isChecked());
        assertTrue(AppRun.texts(activity).contains("The Kill Switch change wasn’t confirmed. Try again."));
    }

    @Test
    public void localNetworkAccessIsStoredAndRestartsTheVpn() {
        signInEntitled();
        // Marks the VPN as wanted, so a settings change has a connection to restart; the
        // generation read next is the one the restart must carry.
        activity.getConnectIntentStore().requestConnect();
        long generation = activity.getConnectIntentStore().getConnectGeneration();
        AppRun.click(activity, "Settings");
        assertTrue(toggle("Allow Local Network Access").isChecked());
        // Discards the service intent sent so far, so the next call returns only what the toggle
        // tap sends.
        AppRun.lastServiceIntent();

        AppRun.click(activity, "Allow Local Network Access");

        assertFalse(preferences().getBoolean("local_network_access_allowed", true));
        Intent restart = AppRun.lastServiceIntent();
        assertEquals("com.lightningflow.halo.vpn.RESTART", restart.getAction());
        // The default of -1 tells a missing extra apart from any real generation.
        assertEquals(generation, restart.getLongExtra("connect_generation", -1L));
        assertFalse(toggle("Allow Local Network Access").isChecked());
    }

    @Test
    public void localNetworkAccessBeforeAndroid13OnlySaysSo() {
        signInEntitled();
        activity.getConnectIntentStore().requestConnect();
        AppRun.click(activity, "Settings");
        AppRun.lastServiceIntent();

        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs API 32, one level below Android 13. The finally block restores
        // the real level even if the click throws, so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            AppRun.click(activity, "Allow Local Network Access");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertTrue(AppRun.texts(activity).contains("Allow Local Network Access needs Android 13 or later."));
        assertFalse(preferences().contains("local_network_access_allowed"));
        // Null here means the tap sent no service intent at all after the earlier drain.
        assertNull(AppRun.lastServiceIntent());
    }

    @Test
    @Config(shadows = HaloHost.HostVpnService.class)
    public void aLockdownTheSystemReportsShowsTheWarning() {
        signInEntitled();
        activity.getConnectIntentStore().requestConnect();
        // commit writes synchronously, so the accepted disclosure is on disk before the service is
        // created.
        activity.getSharedPreferences("halo_vpn_disclosure", 0).edit().putString("accepted_version", "2026-11-17").commit();
        // This is a static flag on the shadow, and the finally block resets it, so a failure here
        // cannot leave lockdown on for other tests.
        HaloHost.HostVpnService.lockdown = true;
        try {
            // create followed by startCommand(0, 1) runs the service's start path once, with no
            // flags and start id 1.
            ServiceController<HaloVpnService> service = Robolectric.buildService(HaloVpnService.class).create().startCommand(0, 1);
            // renderState is called directly because nothing in this test triggers a redraw after
            // the service starts.
            activity.renderState();
            assertTrue(AppRun.texts(activity).contains("Kill Switch is blocking all traffic. Turn off Block connections without VPN in Android settings to use the internet."));

            // With no connect request and the service destroyed, only the remembered lockdown
            // observation is left, so the text switches to the past-tense warning.
            activity.getConnectIntentStore().clearConnectRequest();
            service.destroy();
            activity.renderState();
            assertTrue(AppRun.texts(activity).contains("Block connections without VPN was on when last seen while connected. If the internet isn’t working, check Android VPN settings."));
        } finally {
            HaloHost.HostVpnService.lockdown = false;
        }
    }

    private void signInEntitled() {
        backend = AppRun.startBackend();
        activity = AppRun.signInEntitled(backend);
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("halo_connection_preferences", 0);
    }

    /**
     * Matches a Switch by its exact text and returns null when none matches, so a wrong label
     * surfaces as a NullPointerException in the caller's assertion.
     */
    private Switch toggle(String label) {
        return (Switch) AppRun.views(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof Switch && label.contentEquals(((Switch) view).getText())).findFirst().orElse(null);
    }
}
