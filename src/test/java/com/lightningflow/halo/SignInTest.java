/*
 * Drives the account activity's sign-in paths under Robolectric against a local backend that is
 * started before each test and closed after it. Each test waits for setup, then either enters an
 * email and hands the backend's magic link back to the activity as a VIEW intent, or fills the
 * reviewer panel. It then checks the session the activity holds against the backend's own session
 * state. Refusals are checked through the notice text and through the absence of a link or a
 * session.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import backend.HaloBackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Magic-link and app-review sign-in, through the account flow to the signed-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    @Before
    public void launch() {
        backend = AppRun.startBackend();
        activity = AppRun.launch(AppRun.launcherIntent());
        // The sign-in controls only work once setup has verified the deployment, so every test
        // starts after this wait.
        AppRun.await("setup", () -> activity.setupFinished);
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void magicLinkSignsInAndStoresTheActivation() {
        activity.emailView.setText("rider@mail.example");
        activity.signInButton.performClick();
        // The link is read from the backend rather than from any mail box. Waiting for it also
        // proves the request reached the backend before the intent is built from it.
        AppRun.await("the link", () -> backend.magicLinkFor("rider@mail.example") != null);
        AppRun.await("the sent notice", () -> activity.noticeView.getText().toString().contains("sign-in link sent"));

        // The link arrives through onNewIntent as a VIEW intent, the way a tapped link reaches an
        // activity that is already running.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.magicLinkFor("rider@mail.example")))
                .setClass(activity, HaloAccountActivity.class));
        AppRun.signedIn(activity);
        // The activation is stored asynchronously after sign-in, so it is awaited rather than read
        // at once. Its tenant must then match the session's tenant.
        AppRun.await("the stored activation", () -> activity.activationStore.current() != null);
        assertTrue(backend.isSessionActive(activity.session.token));
        assertEquals(activity.session.tenantId, activity.activationStore.current().tenantId);
        // A freshly signed-in magic-link account has no entitlement, so it must read as
        // unsubscribed.
        assertFalse(activity.isSubscribed());
    }

    @Test
    public void anInvalidEmailIsRefused() {
        activity.emailView.setText("not an email");
        activity.signInButton.performClick();
        AppRun.await("the refusal", () -> "Enter a valid email address.".contentEquals(activity.noticeView.getText()));
        // The address is refused on the device: no link request ever reaches the backend.
        assertNull(backend.lastMagicLink());
    }

    @Test
    public void reviewSignInSignsIn() {
        activity.setReviewerPanelVisible(true);
        activity.reviewerUsernameView.setText(backend.reviewUsername());
        activity.reviewerPasswordView.setText(backend.reviewPassword());
        activity.reviewerSignInButton.performClick();
        AppRun.signedIn(activity);
        assertTrue(backend.isSessionActive(activity.session.token));
    }

    @Test
    public void aWrongReviewPasswordIsRefused() {
        activity.setReviewerPanelVisible(true);
        activity.reviewerUsernameView.setText(backend.reviewUsername());
        activity.reviewerPasswordView.setText("wrong-" + backend.reviewPassword());
        activity.reviewerSignInButton.performClick();
        AppRun.await("the refusal", () -> activity.noticeView.getText().toString().contains("username or password"));
        assertNull(activity.session);
        // A refused password must leave no session on either side, neither in the activity nor at
        // the backend.
        assertEquals(0, backend.activeSessionCount());
    }
}
