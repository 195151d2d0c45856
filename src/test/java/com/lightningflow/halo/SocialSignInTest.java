/*
 * Exercises Google and passkey sign-in through the sign-in screen's buttons, with the backend
 * started per test by launch, served either plain or over https. The cancel switches on the Google
 * identity and passkey authenticator classes are static, so they outlive a test; stop resets them
 * before it closes the backend. Passkey ceremonies need the https backend. The plain backend is
 * used to show that a passkey attempt fails before any completion request is sent.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.GoogleIdentityStandIn;
import backend.HaloBackendStandIn;
import standin.PasskeyAuthenticatorStandIn;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign in with Google and passkeys, from the sign-in screen's buttons through
 * Credential Manager (the Google ID and passkey stand-ins) and the backend to the signed-in
 * screen. Passkeys need the deployment's https origin: those tests run against the UAT host.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    /**
     * Each test calls this itself because the https choice differs per test. stop assumes it has
     * run, since it closes the backend this sets.
     */
    private void launch(boolean https) {
        backend = AppRun.startBackend(https);
        activity = AppRun.launch(AppRun.launcherIntent());
        AppRun.await("setup", () -> activity.setupFinished);
    }

    @After
    public void stop() {
        // The switches are static, so they are cleared here; otherwise the next test's first
        // prompt would be cancelled.
        GoogleIdentityStandIn.setNextUserCancels(false);
        PasskeyAuthenticatorStandIn.setNextUserCancels(false);
        backend.close();
    }

    @Test
    public void googleSignInSignsIn() {
        launch(false);
        AppRun.click(activity, "Sign in with Google");
        AppRun.signedIn(activity);
        assertTrue(backend.isSessionActive(activity.session.token));
        // The first Google sign-in creates the backend account for the device's Google account.
        assertTrue(backend.accountExists(GoogleIdentityStandIn.DEVICE_ACCOUNT));
    }

    @Test
    public void aRegisteredPasskeySignsInAgain() {
        launch(true);
        AppRun.click(activity, "Register a passkey");
        AppRun.signedIn(activity);
        // Kept so the later passkey sign-in can be shown to land on the same account that the
        // registration created.
        String accountId = activity.session.accountId;
        assertTrue(backend.isSessionActive(activity.session.token));
        // Signing out while the registration ceremony is still busy would overlap it, so the test
        // waits for passkeyBusy to clear first.
        AppRun.await("the ceremony's end", () -> !activity.passkeyBusy);

        AppRun.click(activity, "Sign out");
        AppRun.await("the sign-in screen", () -> activity.session == null && activity.emailView.isShown());
        // The passkey button must be tappable on the signed-out screen, not merely shown.
        assertTrue(enabled("Sign in with a passkey"));
        AppRun.click(activity, "Sign in with a passkey");
        AppRun.signedIn(activity);
        assertEquals(accountId, activity.session.accountId);
        assertTrue(backend.isSessionActive(activity.session.token));
    }

    @Test
    public void aUserCancelShowsTheCodesMessage() {
        launch(true);
        GoogleIdentityStandIn.setNextUserCancels(true);
        AppRun.click(activity, "Sign in with Google");
        AppRun.await("the Google cancel", () -> AppRun.texts(activity).contains(
                "Google sign-in was not completed. You can try again without changing your Halo account."));
        // After a cancelled Google prompt the button is enabled again, so the user can retry.
        assertTrue(activity.googleSignInButton.isEnabled());

        PasskeyAuthenticatorStandIn.setNextUserCancels(true);
        AppRun.click(activity, "Register a passkey");
        AppRun.await("the registration cancel", () -> AppRun.texts(activity).contains("Passkey registration was cancelled."));

        PasskeyAuthenticatorStandIn.setNextUserCancels(true);
        AppRun.click(activity, "Sign in with a passkey");
        AppRun.await("the sign-in cancel", () -> AppRun.texts(activity).contains("Passkey sign-in was cancelled."));
        // None of the three cancels may leave a session, in the activity or at the backend.
        assertNull(activity.session);
        assertEquals(0, backend.activeSessionCount());
    }

    @Test
    public void passkeysNeedTheDeploymentsHttpsOrigin() {
        launch(false);
        AppRun.click(activity, "Sign in with a passkey");
        AppRun.await("the refusal", () -> AppRun.texts(activity).contains("Halo SuperVPN account sign-in failed"));
        assertNull(activity.session);
        // Without the https origin the flow stops before the completion request, so the backend's
        // log never shows it.
        assertFalse(backend.requestLog().contains("POST /api/v1/halo/account/passkeys/authentication/complete"));
    }

    /** The user can tap the button that shows the text. */
    private boolean enabled(String text) {
        // Views are matched by their shown text. found.get(0) throws when nothing shows the text,
        // which fails the calling test.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0).isEnabled();
    }
}
