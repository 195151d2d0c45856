/*
 * Checks the service's retry rules in isolation: how a failure maps to RETRY, HOLD or END_SESSION,
 * how RetryPolicy judges failures per operation and counts repeated refresh failures, and how
 * ReconnectBackoff times refreshes and retries. The ReconnectBackoff tests pass explicit
 * millisecond times instead of reading a clock. Only the last test runs the app: it signs in and
 * taps Connect with no host running the service, then checks the notice shown when no tunnel
 * appears.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.halo.ApiException;
import app.halo.account.VpnCallbackAdapter;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vpn.internal.ReconnectAction;
import vpn.internal.ReconnectBackoff;
import vpn.internal.RecoveryAction;
import vpn.internal.RetryPolicy;

/**
 * What the service does after a failure (its reconnectActionOf decision, VpnCallbackAdapter kind
 * 14, on RetryPolicy) and when it tries again (ReconnectBackoff).
 */
@RunWith(RobolectricTestRunner.class)
public class RetryRulesTest {

    /**
     * A service object that is built but never created is enough here. The call reaches its
     * reconnectActionOf through VpnCallbackAdapter, and the answer is cast back to
     * ReconnectAction.
     */
    private static ReconnectAction decide(Throwable failure) {
        HaloVpnService service = Robolectric.buildService(HaloVpnService.class).get();
        return (ReconnectAction) new VpnCallbackAdapter(1, service, HaloVpnService.class, "reconnectActionOf",
                "reconnectActionOf(Ljava/lang/Throwable;)Lvpn/internal/ReconnectAction;", 14).e(failure);
    }

    @Test
    public void retryableFailuresRetryFatalOnesEndTheSessionOthersHold() {
        // Server trouble and a gateway that isn't ready yet are tried again.
        assertEquals(ReconnectAction.RETRY, decide(new ApiException("halo_service_unavailable", 503, 30L)));
        assertEquals(ReconnectAction.RETRY, decide(new IOException("sdpn_android_gateway_not_ready")));
        // A reason with a detail suffix is judged by its code: a restarting gateway is retried,
        // a revoked session or an ended entitlement ends the session.
        assertEquals(ReconnectAction.RETRY, decide(new ApiException("sdpn_gateway_restarting:node-1", 503, null)));
        assertEquals(ReconnectAction.END_SESSION, decide(new ApiException("sdpn_session_revoked:gateway", 403, null)));
        assertEquals(ReconnectAction.END_SESSION, decide(new ApiException("halo_entitlement_not_current:expired", 403, null)));
        // A signed-out account ends the session but keeps the user's wish to connect; a revoked one drops it.
        assertEquals(ReconnectAction.END_SESSION, decide(new ApiException("halo_account_session_expired", 401, null)));
        // classifyFailure refines END_SESSION. A 401 expired account session keeps the connect
        // intent, while the 403 revoked account below clears it.
        assertEquals(RecoveryAction.STOP_KEEP_INTENT, RetryPolicy.classifyFailure("halo_account_session_expired", 401, false));
        assertEquals(ReconnectAction.END_SESSION, decide(new ApiException("halo_account_revoked", 403, null)));
        assertEquals(RecoveryAction.STOP_CLEAR_INTENT, RetryPolicy.classifyFailure("halo_account_revoked", 403, false));
        // A request the server refuses as malformed is not repeated at once.
        assertEquals(ReconnectAction.HOLD, decide(new ApiException("halo_request_invalid", 400, null)));
    }

    @Test
    public void admissionRetriesOnlyWhatItsRequestAllowsAndARefreshFailureMayTakeANewSession() {
        // The deployment's discovery is tried again only on a server answer; the sync only on
        // server trouble, not on a refusal the generic rule would repeat.
        assertFalse(RetryPolicy.isRetryableOperation("discovery", "sdpn_android_network_failed", null, false));
        assertTrue(RetryPolicy.isRetryableOperation("discovery", "halo_service_unavailable", 503, false));
        // By contrast, the generic decision retries a 404 refusal, yet the sync rule on the next
        // line does not.
        assertEquals(ReconnectAction.RETRY, decide(new ApiException("sdpn_request_refused", 404, null)));
        assertFalse(RetryPolicy.isRetryableOperation("sync", "sdpn_request_refused", 404, false));
        assertTrue(RetryPolicy.isRetryableOperation("sync", "halo_service_unavailable", 503, false));

        // A refresh refused for a reason no narrower rule owns takes a new session; server trouble
        // and an expired refresh are refreshed again, the latter until it happens three times running.
        assertTrue(RetryPolicy.shouldReconnect("sdpn_request_refused", 404, true));
        assertFalse(RetryPolicy.shouldReconnect("halo_service_unavailable", 503, true));
        assertFalse(RetryPolicy.shouldReconnect("sdpn_refresh_capability_expired", 410, true));
        // Starting from 1, an expired refresh raises the count to 2. Any other failure, here a
        // 503, resets it to 0.
        int expired = RetryPolicy.nextFailureCount("sdpn_refresh_capability_expired", 410, 1);
        assertEquals(2, expired);
        assertEquals(0, RetryPolicy.nextFailureCount("halo_service_unavailable", 503, expired));
    }

    @Test
    public void backoffDoublesToItsCapAndRefreshesWaitOutTheirWindowAndCooldown() {
        // An hour-long session with a five-minute grace: refreshes from 55 minutes in, never in
        // the last 20 seconds.
        ReconnectBackoff refresh = new ReconnectBackoff(0L, 3_600_000L, 300_000L);
        assertFalse(refresh.shouldReconnect(3_299_999L));
        assertTrue(refresh.shouldReconnect(3_300_000L));
        assertFalse(refresh.shouldReconnect(3_580_000L));

        // After an attempt, the next waits out the cooldown (ten minutes).
        ReconnectBackoff longer = new ReconnectBackoff(0L, 10_000_000L, 5_000_000L);
        longer.lastAttempt = 5_000_000L;
        assertFalse(longer.shouldReconnect(5_599_999L));
        assertTrue(longer.shouldReconnect(5_600_000L));

        // Each retry waits the current back-off, which doubles up to 30 seconds.
        functions.ProbeFunction wholeSeconds = new functions.ProbeFunction() {
            @Override
            public Object invoke(Object seconds) {
                return (Long) seconds * 1000L;
            }
        };
        long[] waits = new long[5];
        for (int i = 0; i < waits.length; i++) {
            // Every call happens at the same moment, 6_000_000, so each stored wait is just the
            // current back-off: 5 s, doubled to 10 s and 20 s, then capped at 30 s.
            longer.applyAction(6_000_000L, ReconnectAction.RETRY, wholeSeconds);
            waits[i] = longer.nextAttemptAt - 6_000_000L;
        }
        assertEquals("[5000, 10000, 20000, 30000, 30000]", java.util.Arrays.toString(waits));
        assertFalse(longer.shouldReconnect(6_029_999L));
        // The last wait was 30_000, so 6_030_000 is the first moment allowed.
        assertTrue(longer.shouldReconnect(6_030_000L));
        // A hold pauses the refreshes until the next action; ending the session stops them.
        longer.applyAction(6_030_000L, ReconnectAction.HOLD, wholeSeconds);
        assertFalse(longer.shouldReconnect(7_000_000L));
        // After the hold, RETRY keeps the capped 30-second back-off instead of restarting at 5 s:
        // 7_000_000 + 30_000 = 7_030_000.
        longer.applyAction(7_000_000L, ReconnectAction.RETRY, wholeSeconds);
        assertTrue(longer.shouldReconnect(7_030_000L));
        longer.applyAction(7_030_000L, ReconnectAction.END_SESSION, wholeSeconds);
        // Once the session is ended, a later RETRY no longer reopens the refreshes.
        longer.applyAction(7_030_000L, ReconnectAction.RETRY, wholeSeconds);
        assertFalse(longer.shouldReconnect(8_000_000L));

        // The connect loop's delays: a retry-after is honoured up to two minutes, and from the
        // tenth attempt on the wait is four to six minutes.
        assertEquals(120_000L, RetryPolicy.backoffDelayMillis(1L, 300L, 0));
        // From the tenth attempt, with no retry-after, the delay varies, so only its range is
        // checked.
        long late = RetryPolicy.backoffDelayMillis(1L, null, 10);
        assertTrue(late >= 240_000L && late <= 360_000L);
    }

    @Test
    public void aConnectWhoseServiceNeverComesUpEndsInTheFailureNotice() throws Exception {
        HaloBackendStandIn backend = AppRun.startBackend();
        try {
            HaloAccountActivity activity = AppRun.signInEntitled(backend);
            HaloHost.grantVpnPermission();
            AppRun.click(activity, "Connect");
            AppRun.find(activity.disclosureDialog.getWindow().getDecorView(), "Agree and continue").performClick();
            // No host runs the service here, so no tunnel comes up: once the proof's polls are
            // spent, the screen says so instead of "Recovering".
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertTrue(AppRun.texts(activity).toString(),
                    AppRun.texts(activity).contains("Halo SuperVPN couldn’t finish connecting. Try again or disconnect."));
        } finally {
            // Closed in finally because this class has no teardown of its own.
            backend.close();
        }
    }
}
