/*
 * Tests the paywall and the subscription state after a reviewer sign-in. Billing is driven through
 * BillingConnection's static purchase, and the entitlement is set per account on the backend. The
 * last test drives the activity's recheck window directly: it makes each interval due, advances
 * the main looper one second so the activity's tick runs, and counts device sync requests in the
 * backend's log. That count shows exactly one request per due tick. stop clears the static
 * purchase, so it cannot carry into another test.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.halo.account.TimeWindow;
import backend.HaloBackendStandIn;
import com.android.billingclient.api.Purchase;
import core.BillingConnection;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The paywall's plans, purchase and restore, and the entitlement re-check with back-off. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /** The app-review account's address at the backend stand-in. */
    private static final String REVIEWER = "review@vpn.example";
    /**
     * The backend's first and second products. The paywall marks the selected plan with a filled
     * dot and the others with an empty one, and the first starts selected.
     */
    private static final String MONTHLY = HaloBackendStandIn.SUBSCRIPTION_PRODUCTS.get(0);
    private static final String YEARLY = HaloBackendStandIn.SUBSCRIPTION_PRODUCTS.get(1);

    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    @Before
    public void launch() {
        backend = AppRun.startBackend();
        activity = AppRun.launch(AppRun.launcherIntent());
    }

    @After
    public void stop() {
        // Purchases are held statically, so they are cleared here before the backend closes.
        BillingConnection.clearPurchases();
        backend.close();
    }

    @Test
    public void thePaywallListsThePlansAndAPurchaseEndsUnpaid() {
        AppRun.reviewSignIn(activity, backend);
        AppRun.await("the plans", () -> AppRun.texts(activity).contains("○ " + YEARLY));
        assertTrue(AppRun.texts(activity).contains("● " + MONTHLY));

        AppRun.click(activity, "Subscribe with Google Play");
        // With no purchase set, billing answers as unavailable and the account stays unpaid.
        // Restore then finds nothing for the Play account.
        AppRun.await("the unpaid answer",
                () -> AppRun.texts(activity).contains("Google Play billing is unavailable right now (code 3)."));
        AppRun.click(activity, "Restore purchases");
        AppRun.await("the restore",
                () -> AppRun.texts(activity).contains("No Halo SuperVPN subscription was found for this Google Play account."));
        assertFalse(activity.isSubscribed());
        assertTrue(AppRun.texts(activity).contains("SUBSCRIPTION NEEDED"));
    }

    @Test
    public void aPurchaseTheBackendConfirmsShowsTheAccountActive() {
        AppRun.reviewSignIn(activity, backend);
        AppRun.await("the plans", () -> activity.isBillingReady);
        // The purchase is built with the session's appAccountSubject, so it belongs to the
        // signed-in account.
        BillingConnection.setPurchase(new Purchase(Collections.singletonList(MONTHLY), Purchase.PURCHASED,
                activity.session.appAccountSubject));
        // The entitlement is set before the purchase is submitted, so the backend's check after
        // the purchase already finds it active.
        backend.setEntitlement(REVIEWER, MONTHLY, Instant.now().plus(Duration.ofDays(30)));

        AppRun.click(activity, "Subscribe with Google Play");
        AppRun.await("the main screen", () -> AppRun.texts(activity).contains("Refresh subscription"));
        assertTrue(activity.isSubscribed());
        assertFalse(AppRun.texts(activity).contains("SUBSCRIPTION NEEDED"));
        assertTrue(AppRun.texts(activity).stream().anyMatch(text -> text.startsWith("Subscription: Active until")));
    }

    @Test
    public void theRecheckBacksOffToItsCapAndResetsOnAnActiveAnswer() {
        AppRun.await("setup", () -> activity.setupFinished);
        // The entitlement ends five seconds after it is set. The account therefore first shows
        // active and then lapses, which starts the back-off.
        backend.setEntitlement(REVIEWER, MONTHLY, Instant.now().plusSeconds(5));
        activity.setReviewerPanelVisible(true);
        activity.reviewerUsernameView.setText(backend.reviewUsername());
        activity.reviewerPasswordView.setText(backend.reviewPassword());
        activity.reviewerSignInButton.performClick();
        AppRun.await("the active account", activity::isSubscribed);
        AppRun.await("the lapse", () -> !activity.isSubscribed());

        // The backend has nothing active now: each due tick asks again and doubles the interval.
        TimeWindow window = activity.recheckWindow;
        int syncs = syncCount();
        long interval = window.issuedAt;
        // Each due round doubles the interval, and Math.min caps it at 300000 ms. Starting from
        // 10000 ms, for example, the rounds give 20000, 40000, 80000 and 160000, then 300000
        // twice, because 320000 is capped.
        for (int round = 1; round <= 6; round++) {
            // Setting expiresAt to now makes the window due on the very next tick, with no real
            // waiting.
            window.expiresAt = System.currentTimeMillis(); // the interval has passed
            long before = System.currentTimeMillis();
            tick();
            assertEquals(Math.min(300_000L, interval * 2), window.issuedAt);
            // The next due time is at least one old interval after the tick that sent the request.
            assertTrue(window.expiresAt >= before + interval);
            AppRun.await("the answer", () -> !window.consumed);
            if (round == 1) {
                // The kill switch is on, but no tunnel ran: nothing is blocking traffic.
                AppRun.await("the ended message",
                        () -> HaloAccountActivity.SUBSCRIPTION_ENDED_MESSAGE.contentEquals(activity.noticeView.getText()));
                assertTrue(AppRun.texts(activity).contains("SUBSCRIPTION NEEDED"));
            }
            // A second tick straight after finds the window not due. So the sync count must rise
            // by exactly one per round.
            tick(); // not due yet: no request
            assertEquals(syncs + round, syncCount());
            interval = window.issuedAt;
        }
        // After six rounds the interval sits at its cap.
        assertEquals(300_000L, interval);
        AppRun.await("the paywall's plans", () -> AppRun.texts(activity).contains("● " + MONTHLY));

        backend.setEntitlement(REVIEWER, MONTHLY, Instant.now().plus(Duration.ofDays(30)));
        window.expiresAt = System.currentTimeMillis();
        tick();
        AppRun.await("the active answer", activity::isSubscribed);
        // An active answer resets the interval to 10000 ms and sets expiresAt to Long.MIN_VALUE,
        // clearing the due time.
        assertEquals(10_000L, window.issuedAt);
        assertEquals(Long.MIN_VALUE, window.expiresAt);
        assertFalse(window.consumed);
        AppRun.await("the main screen", () -> AppRun.texts(activity).contains("Refresh subscription"));
    }

    /** The activity's one-second tick (androidx.activity.e kind 13) comes round once. */
    private static void tick() {
        // idleFor moves the main looper's clock one second and runs whatever falls due in that
        // second.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int syncCount() {
        List<String> log = backend.requestLog();
        // Only exact matches of the sync request line are counted, so other requests in the log do
        // not change the result.
        return (int) log.stream().filter("POST /api/v1/halo/devices/sync"::equals).count();
    }
}
