/*
 * Drives sign-out and account deletion through HaloAccountActivity under Robolectric against
 * HaloBackendStandIn. Each test starts signed in as the review account with its token saved. It
 * then checks the server's session and account state alongside the activity's local stores.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import backend.HaloBackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign out and delete the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountEndTest {
    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;
    private String token;

    @Before
    public void signIn() {
        backend = AppRun.startBackend();
        activity = AppRun.launch(AppRun.launcherIntent());
        AppRun.reviewSignIn(activity, backend);
        // Saved before any sign-out clears activity.session, so later checks can ask the backend
        // about exactly this session.
        token = activity.session.token;
    }

    @After
    public void stopBackend() {
        // Closed after every test, so each test gets a backend of its own from startBackend.
        backend.close();
    }

    @Test
    public void signOutEndsTheSessionOnTheServerAndHere() {
        AppRun.click(activity, "Sign out");
        AppRun.await("the sign-in screen", () -> activity.session == null && activity.emailView.isShown());
        // Two separate waits: the screen and the server's logout are checked independently, not in
        // a fixed order.
        AppRun.await("the server's logout", () -> !backend.isSessionActive(token));
        assertNull(activity.sessionStore.load());
        assertNull(activity.activationStore.current());
    }

    @Test
    public void aSignOutTheServerMissedIsFinishedAtTheNextStart() {
        // With logout off, the local sign-out still has to finish while the server keeps the
        // session active.
        backend.setLogoutAvailable(false);
        AppRun.click(activity, "Sign out");
        AppRun.await("the sign-in screen", () -> activity.session == null && activity.emailView.isShown());
        // Both logout attempts, 3 s apart, fail; the session stays in the pending sign-out store.
        AppRun.await("both logout attempts", () -> backend.requestLog().stream().filter("POST /logout"::equals).count() == 2);
        assertTrue(backend.isSessionActive(token));

        backend.setLogoutAvailable(true);
        // A fresh activity launch, with logout back on, is what has to send the pending logout and
        // empty the pending store.
        HaloAccountActivity next = AppRun.launch(AppRun.launcherIntent());
        AppRun.await("the pending logout", () -> !backend.isSessionActive(token));
        AppRun.await("the cleared pending store", () -> next.pendingSignOutStore.get().load() == null);
    }

    @Test
    public void deleteRemovesTheAccountAndSignsOut() {
        confirmDelete();
        AppRun.await("the sign-in screen", () -> activity.session == null && activity.emailView.isShown());
        assertFalse(backend.accountExists(backend.reviewUsername()));
        assertFalse(backend.isSessionActive(token));
        assertNull(activity.sessionStore.load());
    }

    @Test
    public void aRefusedDeleteKeepsTheAccountSignedIn() {
        // The backend refuses the delete, so the session, the server-side token and the stored
        // token must all stay as they were.
        backend.setDeleteRefused(true);
        confirmDelete();
        AppRun.await("the refusal", () -> AppRun.texts(activity).contains("Halo SuperVPN couldn’t delete your account. Please try again."));
        assertNotNull(activity.session);
        assertTrue(backend.isSessionActive(token));
        assertEquals(token, activity.sessionStore.load().token);
    }

    /**
     * Relies on the confirmation being the most recently shown AlertDialog; its positive button
     * confirms the delete.
     */
    private void confirmDelete() {
        AppRun.click(activity, "Delete account");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
