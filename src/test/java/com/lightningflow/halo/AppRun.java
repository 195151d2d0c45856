/*
 * Test helpers that start the backend, launch HaloAccountActivity from the manifest's launcher
 * entry, read and click on-screen text, and wait for conditions. Every wait goes through await.
 * Between checks, await keeps either the main looper or the installed HaloHost running, so
 * background work can post its results.
 */
package com.lightningflow.halo;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import backend.HaloBackendStandIn;

import com.lightningflow.halo.host.HaloHost;

import hostkeystore.AndroidKeyStoreStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Runs the app as Android would under Robolectric: the host's key store, the backend stand-in
 * the deployment setting points at, and the launcher activity from the manifest.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Installs the host's AndroidKeyStore and starts the backend stand-in for the app. */
    public static HaloBackendStandIn startBackend() {
        // The plain form uses the non-https backend.
        return startBackend(false);
    }

    /** The same; https: the backend is the UAT host at its https origin (passkeys need one). */
    public static HaloBackendStandIn startBackend(boolean https) {
        // Install and clearKeys run on every call, before the backend starts, so each test sets up
        // the key store afresh.
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.clearKeys();
        return https ? HaloBackendStandIn.startUat(RuntimeEnvironment.getApplication())
                : HaloBackendStandIn.start(RuntimeEnvironment.getApplication());
    }

    /** The launcher intent from the manifest, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no launcher activity matches this package, and the
        // next line would then throw NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // setClassName makes the intent explicit, naming the resolved launcher activity.
        return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static HaloAccountActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the test reads them.
        return Robolectric.buildActivity(HaloAccountActivity.class, intent).setup().get();
    }

    /** The texts on screen, top to bottom. */
    public static java.util.List<String> texts(android.app.Activity activity) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (android.view.View view : views(activity.getWindow().getDecorView())) {
            // Buttons count too, being TextView subclasses, and empty texts are skipped. The order
            // follows views(), which is tree order, not screen position.
            if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
                out.add(((android.widget.TextView) view).getText().toString());
            }
        }
        return out;
    }

    /** The visible views under the root, top to bottom. */
    public static java.util.List<android.view.View> views(android.view.View root) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        // A view that is not VISIBLE drops its whole subtree, even children marked VISIBLE; alpha,
        // size and clipping are not checked.
        if (root.getVisibility() == android.view.View.VISIBLE) {
            out.add(root);
            if (root instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                    out.addAll(views(((android.view.ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return out;
    }

    /** Clicks the visible view that shows the text (or its clickable parent). */
    public static void click(android.app.Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no view shows " + text + " on " + texts(activity));
        }
        // Climbs to the nearest clickable ancestor. At the root the parent is no longer a View, so
        // if nothing is clickable the topmost view gets the click.
        while (!view.isClickable() && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
    }

    /** The first visible view under the root that shows the text, or null. */
    public static android.view.View find(android.view.View root, String text) {
        for (android.view.View view : views(root)) {
            // contentEquals compares the exact characters, so styled text matches but "Connect"
            // does not match "Connect now"; the first match in tree order wins.
            if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    /** The last service start the app asked for since the previous call, or null. */
    public static Intent lastServiceIntent() {
        Intent last = null;
        // Drains the queue Robolectric keeps of started services. Earlier intents since the last
        // call are discarded, and the next call sees only newer starts.
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Signs in with the app-review account and waits for the signed-in (unpaid) screen. */
    public static void reviewSignIn(HaloAccountActivity activity, HaloBackendStandIn backend) {
        startReviewSignIn(activity, backend);
        signedIn(activity);
    }

    /** Once setup is done, types the app-review account's name and password and taps sign in. */
    public static void startReviewSignIn(HaloAccountActivity activity, HaloBackendStandIn backend) {
        await("setup", () -> activity.setupFinished);
        // Shows the reviewer panel before its fields are filled and its button is clicked.
        activity.setReviewerPanelVisible(true);
        activity.reviewerUsernameView.setText(backend.reviewUsername());
        activity.reviewerPasswordView.setText(backend.reviewPassword());
        activity.reviewerSignInButton.performClick();
    }

    /** The app-review account with an active entitlement (set by the test), signed in on the main screen. */
    public static HaloAccountActivity signInEntitled(HaloBackendStandIn backend) {
        // The entitlement ends 30 days after the wall clock's now.
        backend.setEntitlement("review@vpn.example", "halo_monthly", java.time.Instant.now().plus(java.time.Duration.ofDays(30)));
        HaloAccountActivity activity = launch(launcherIntent());
        startReviewSignIn(activity, backend);
        // Also waits for no status request to be pending, so callers start from a settled main
        // screen.
        await("the main screen", () -> texts(activity).contains("Region: Automatic  ›") && !activity.statusRequestPending);
        return activity;
    }

    /** Waits for the account flow to finish on the signed-in screen of an unpaid account. */
    public static void signedIn(HaloAccountActivity activity) {
        // The checking message must be gone as well, so a screen still verifying the entitlement
        // does not count.
        await("the signed-in screen", () -> !activity.isFlowActive && texts(activity).contains("SUBSCRIPTION NEEDED")
                && !texts(activity).contains("Checking your signed Halo SuperVPN entitlement…"));
    }

    /**
     * Runs the main looper while background work posts to it, until the condition holds. Where the
     * test installed the host, the device runs (clocks, and the service starts the app asks for).
     */
    public static void await(String what, BooleanSupplier condition) {
        // 40 seconds of wall-clock time, checked once per round.
        long end = System.currentTimeMillis() + 40_000;
        try {
            while (System.currentTimeMillis() < end) {
                if (HaloHost.isInstalled()) {
                    HaloHost.run(100);
                } else {
                    // Without the host, idling the paused main looper runs every task background
                    // threads have posted to it.
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
                if (condition.getAsBoolean()) {
                    return;
                }
                // A real sleep, so background threads get time to post before the next round.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and await returns without failing, whether or not
            // the condition held.
            Thread.currentThread().interrupt();
            return;
        }
        // The current proof snapshot goes into the message to show where the tunnel stood when
        // time ran out.
        fail("timed out waiting for " + what + "; proof " + app.halo.ui.HaloTunnelProofStore.get());
    }
}
