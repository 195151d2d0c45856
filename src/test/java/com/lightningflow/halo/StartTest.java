/*
 * Checks the launcher activity's setup against a local backend. With a valid deployment signature,
 * setup records the verified deployment, reports the servers ready and enables the email field and
 * both sign-in buttons. With an invalid signature, the notice shows the error code, no deployment
 * is kept and the email field stays disabled. Each test creates its own backend, so the signature
 * can be changed before the activity launches.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.HaloBackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity sets up the signed deployment and offers sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private HaloBackendStandIn backend;

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void setupVerifiesTheDeploymentAndEnablesSignIn() {
        backend = AppRun.startBackend();
        HaloAccountActivity activity = AppRun.launch(AppRun.launcherIntent());

        AppRun.await("setup", () -> activity.setupFinished);
        assertEquals(backend.deploymentId(), activity.verifiedDeployment.deploymentId);
        assertTrue(activity.emailView.isEnabled());
        assertTrue(activity.signInButton.enabled);
        assertTrue(activity.reviewerSignInButton.enabled);
        assertEquals("Halo SuperVPN servers are ready.", activity.checkingMessage);
        assertTrue(activity.signInButton.isShown());
    }

    @Test
    public void aWrongDeploymentSignatureStopsSetup() {
        backend = AppRun.startBackend();
        // This must be set before launch, because setup checks the signature as the activity
        // starts.
        backend.setDeploymentSignatureValid(false);
        HaloAccountActivity activity = AppRun.launch(AppRun.launcherIntent());

        AppRun.await("the setup error", () -> activity.noticeView.getText().toString().contains("halo_deployment_signature_invalid"));
        assertNull(activity.verifiedDeployment);
        assertFalse(activity.setupFinished);
        // A failed setup leaves sign-in unusable.
        assertFalse(activity.emailView.isEnabled());
    }
}
