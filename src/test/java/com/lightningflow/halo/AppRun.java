package com.lightningflow.halo;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import backend.HaloBackendStandIn;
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
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.clearKeys();
        return HaloBackendStandIn.start(RuntimeEnvironment.getApplication());
    }

    /** The launcher intent from the manifest, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static HaloAccountActivity launch(Intent intent) {
        return Robolectric.buildActivity(HaloAccountActivity.class, intent).setup().get();
    }

    /** Runs the main looper while background work posts to it, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for " + what);
    }
}
