/*
 * Runs the UAT continuity-proof flow against a backend started in UAT mode. The key store class is
 * installed and emptied first, so each test starts with no device keys. signIn signs in as the
 * reviewer and waits for the prepare button. Tests then press prepare, which posts the proof, and
 * continue, which asks for the UAT entitlement. Continue only succeeds once the backend holds a
 * grant for the reviewer account. A challenge bound to another device must be refused without
 * leaving the flow at the proof stage.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.halo.session.ContinuityProof;

import backend.HaloBackendStandIn;

import hostkeystore.AndroidKeyStoreStandIn;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On the operator's UAT deployment (https://uat.examplecorp.example, mapped to the backend
 * stand-in on this machine) a signed-in device proves its continuity and continues with the UAT
 * entitlement.
 */
@RunWith(RobolectricTestRunner.class)
public class UatProofTest {
    private static final String PREPARE = "Prepare UAT device proof";
    private static final String CONTINUE = "Continue with UAT entitlement";
    private static final String PREPARED = "Continuity proof prepared. Continue to request the UAT entitlement.";

    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    @Before
    public void signIn() {
        // Installed and cleared before launch, so keys left by an earlier test cannot enter this
        // device's proof.
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.clearKeys();
        backend = HaloBackendStandIn.startUat(RuntimeEnvironment.getApplication());
        activity = AppRun.launch(AppRun.launcherIntent());
        AppRun.reviewSignIn(activity, backend);
        // Offered once the account's activation has been checked.
        AppRun.await("the prepare button", () -> AppRun.texts(activity).contains(PREPARE));
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void theSignedProofContinuesWithTheOperatorsGrant() {
        prepare();
        assertTrue(backend.requestLog().contains("POST /api/v1/halo/account/device-continuity/prove"));
        // Once the proof is prepared, the prepare button gives way to continue.
        assertFalse(AppRun.texts(activity).contains(PREPARE));

        // No grant from the operator: the entitlement check stays in force.
        AppRun.click(activity, CONTINUE);
        AppRun.await("the refusal", () -> "Halo SuperVPN couldn’t verify the issued UAT entitlement. Please try again."
                .contentEquals(activity.noticeView.getText()));
        assertFalse(activity.isSubscribed());

        // The prepare button comes back after the refusal, so a new proof is prepared before
        // continuing with the grant in place.
        backend.setUatGrant("review@vpn.example", Instant.now().plus(1, ChronoUnit.HOURS));
        AppRun.await("the prepare button", () -> AppRun.texts(activity).contains(PREPARE));
        prepare();
        AppRun.click(activity, CONTINUE);
        AppRun.await("the UAT entitlement", () -> activity.isSubscribed());
        // The entitlement comes from the UAT overlay rather than a Play purchase. That is why
        // refreshing the subscription answers with the operator message.
        assertEquals("uat_device_overlay", activity.accountInfo.source);
        assertTrue(AppRun.texts(activity).contains("UAT entitlement active until " + activity.accountInfo.expiresAt));

        AppRun.click(activity, "Refresh subscription");
        assertEquals("UAT access is managed by your operator.", activity.noticeView.getText().toString());
    }

    @Test
    public void aChallengeBoundToAnotherDeviceIsRefused() {
        backend.setContinuityBoundToOtherDevice(true);
        AppRun.click(activity, PREPARE);
        AppRun.await("the refusal", () -> "Halo SuperVPN couldn’t complete the continuity proof. Please try again."
                .contentEquals(activity.noticeView.getText()));
        assertTrue(backend.requestLog().contains("POST /api/v1/halo/account/device-continuity/prove"));
        // A refused proof must not leave the active flow at the proof stage, and prepare stays
        // enabled for a retry.
        assertFalse(activity.activeFlow.stage instanceof ContinuityProof);
        assertFalse(AppRun.texts(activity).contains(CONTINUE));
        assertTrue(activity.prepareUatButton.isEnabled());
    }

    private void prepare() {
        AppRun.click(activity, PREPARE);
        AppRun.await("the prepared proof", () -> AppRun.texts(activity).contains(PREPARED));
    }
}
