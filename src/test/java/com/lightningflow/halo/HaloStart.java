/*
 * Drives the app once from start to finish for someone watching the console. It starts the
 * backend, launches the launcher activity, optionally follows one sign-in path chosen by system
 * properties, and optionally taps the purchase button. It then prints every visible text and
 * writes a PNG of the window. Each step that posts work is followed by settle(), which pumps the
 * main looper until background threads stop posting, so each click sees the results of the one
 * before it. The sign-in branches are exclusive and are checked in this order: halo.email,
 * halo.review, halo.google, halo.passkey.
 */
package com.lightningflow.halo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import android.content.Intent;
import android.net.Uri;

import backend.HaloBackendStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: starts the backend stand-in on this machine, launches the manifest's
 * launcher activity under Robolectric as Android would, lets its background work settle, prints the texts on screen and saves target/screen.png.
 * Run with {@code mvn -q test -Dtest=HaloStart}; the ordinary test run leaves it out. With
 * {@code -Dhalo.email=ADDRESS} it signs in with a mailed link, with {@code -Dhalo.review=true}
 * with the app-review account, with {@code -Dhalo.google=true} with Google, with
 * {@code -Dhalo.passkey=register} by registering a passkey and with {@code -Dhalo.passkey=signin}
 * by registering one, signing out and signing in with it; {@code -Dhalo.subscribe=true} then taps the paywall's purchase button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HaloStart {
    @Test
    public void start() throws Exception {
        // Passkeys need the deployment's https origin: with them the backend is the UAT host.
        String passkey = System.getProperty("halo.passkey");
        // The flag is true whenever halo.passkey is set, whatever its value.
        HaloBackendStandIn backend = AppRun.startBackend(passkey != null);
        System.out.println("=== Backend stand-in: " + backend.baseUrl() + " ===");
        // Nothing is clicked until settle() has let the launch's background work post its results.
        HaloAccountActivity activity = AppRun.launch(AppRun.launcherIntent());
        settle();
        String email = System.getProperty("halo.email");
        if (email != null) {
            // As the user would: type the address, tap sign in, then open the mailed link.
            activity.emailView.setText(email);
            activity.signInButton.performClick();
            settle();
            // The backend keeps the link it would have mailed. A null result means none was
            // recorded for this address; the console then shows "null" and the link step is
            // skipped.
            String link = backend.magicLinkFor(email);
            System.out.println("=== Sign-in link mailed to " + email + ": " + link + " ===");
            if (link != null) {
                // Delivering the link as an ACTION_VIEW intent through onNewIntent mimics the
                // system reopening the already running activity from the link, and setClass aims
                // the intent at it explicitly.
                activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(activity, HaloAccountActivity.class));
                settle();
            }
        } else if (Boolean.getBoolean("halo.review")) {
            AppRun.reviewSignIn(activity, backend);
            settle();
        } else if (Boolean.getBoolean("halo.google")) {
            AppRun.click(activity, "Sign in with Google");
            settle();
        } else if (passkey != null) {
            // A passkey sign-in needs one on the device: register it, sign out, then sign in with it.
            AppRun.click(activity, "Register a passkey");
            settle();
            // Sign-out and passkey sign-in follow only when registering left a session. With any
            // value other than "signin", the run stops after registering.
            if (passkey.equals("signin") && activity.session != null) {
                AppRun.click(activity, "Sign out");
                settle();
                AppRun.click(activity, "Sign in with a passkey");
                settle();
            }
        }
        // This is checked after the sign-in branches, so the tap happens only on a signed-in
        // screen.
        if (Boolean.getBoolean("halo.subscribe") && activity.session != null) {
            // The paywall's purchase button, as the user taps it.
            AppRun.click(activity, "Subscribe with Google Play");
            settle();
        }

        // The decor view is the root of the activity's window, so the walk below covers all of
        // that window's views.
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen texts ===");
        for (View view : AppRun.views(root)) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
            // Empty text falls back to the hint, so an empty input field still shows its
            // placeholder. A view that is not a TextView keeps null and is skipped.
            shown = shown != null && shown.length() == 0 ? ((TextView) view).getHint() : shown;
            if (shown != null && shown.length() > 0) {
                // A view is printed as disabled when it or any ancestor is disabled, which is what
                // enabled() checks.
                System.out.println((enabled(view) ? "" : "(disabled) ") + shown);
            }
        }
        // Bitmap.createBitmap rejects a zero width or height, so a window that has not been laid
        // out still gives a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // mkdirs creates target/ when the run starts from a clean tree. Its result is ignored, and
        // opening the stream fails if the directory still does not exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
        backend.close();
    }

    /** Runs the main looper until background threads have nothing more to post (up to 20 s). */
    static void settle() throws InterruptedException {
        // Worked timing: if the last posted task runs at 3.0 s, the loop returns at about 4.5 s.
        // If tasks keep arriving, it gives up at 20 s without failing.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20_000;
        while (System.currentTimeMillis() < end) {
            // Idle status is read before pumping, so ran tells whether this pass had anything to
            // run; idleMainLooper then runs everything that is due.
            boolean ran = !ShadowLooper.getShadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            if (ran) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            // The pause gives background threads time to post their next message between passes.
            Thread.sleep(50);
        }
    }

    /** Whether the view and all its parents are enabled. */
    private static boolean enabled(View view) {
        // The recursion stops at the first parent that is not a View, so the decor view's own flag
        // is the last one checked.
        return view.isEnabled() && (!(view.getParent() instanceof View) || enabled((View) view.getParent()));
    }
}
