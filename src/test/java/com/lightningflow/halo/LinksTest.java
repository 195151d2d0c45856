/*
 * Taps each link and settings entry and reads the intent it started from Robolectric's record of
 * started activities, checking the page address or the settings action and extras. The main
 * screen's links are checked first and the Settings screen's second. Opening Settings changes
 * which "Privacy Policy" control the label finds, and that control opens a different page.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import backend.HaloBackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The account, privacy, support and terms pages and Android's settings screens. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private HaloBackendStandIn backend;

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void eachLinkAndSettingsActionFiresItsIntent() {
        backend = AppRun.startBackend();
        HaloAccountActivity activity = AppRun.launch(AppRun.launcherIntent());
        // The links are read after review sign-in, so they are the signed-in screen's links.
        AppRun.reviewSignIn(activity, backend);
        ShadowActivity shadow = Shadows.shadowOf(activity);

        assertEquals("https://vendor.example/terms", opened(activity, shadow, "Terms of Service").getDataString());
        assertEquals("https://vendor.example/privacy", opened(activity, shadow, "Privacy Policy").getDataString());
        assertEquals("https://vendor.example/support", opened(activity, shadow, "Support").getDataString());

        AppRun.click(activity, "Settings");
        // This is the same label as on the main screen, but clicked after opening Settings and
        // expected to open a different page.
        assertEquals("https://app-vendor.example/privacy", opened(activity, shadow, "Privacy Policy").getDataString());
        assertEquals("https://vpn.example/account", opened(activity, shadow, "Manage subscription").getDataString());
        assertEquals("android.settings.VPN_SETTINGS", opened(activity, shadow, "Android VPN settings").getAction());
        Intent notifications = opened(activity, shadow, "Notification settings");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        // The package extra tells the notification settings screen which app to show.
        assertEquals("com.lightningflow.halo", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    private static Intent opened(HaloAccountActivity activity, ShadowActivity shadow, String label) {
        // getNextStartedActivity takes the oldest recorded intent. This works because every call
        // here consumes the intent of its own click, so each call sees only that click's intent.
        AppRun.click(activity, label);
        return shadow.getNextStartedActivity();
    }
}
