// Stand-in: androidx.core ActivityRecreator.LifecycleCheckCallbacks under an invented name.
package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Watches the activity being recreated (API 26/27 path): once the old instance is destroyed
 * without having been started again, its pending stop is queued on the main thread.
 */
public final class RecreationCallbacks implements Application.ActivityLifecycleCallbacks {
    /** The token of the activity being recreated; set on the main thread after registration. */
    public Object currentlyRecreatingToken;
    private Activity activity;
    private final int recreatingHashCode;
    private boolean started;
    private boolean destroyed;
    private boolean stopQueued;

    public RecreationCallbacks(Activity activity) {
        this.activity = activity;
        this.recreatingHashCode = activity.hashCode();
    }

    @Override
    public void onActivityStarted(Activity startedActivity) {
        if (activity == startedActivity) {
            this.started = true;
        }
    }

    @Override
    public void onActivityPaused(Activity paused) {
        if (destroyed && !stopQueued && !started && queueStop(paused)) {
            stopQueued = true;
            currentlyRecreatingToken = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyedActivity) {
        if (activity == destroyedActivity) {
            activity = null;
            destroyed = true;
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity resumed) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private boolean queueStop(Activity paused) {
        try {
            Object token = RecreationSupport.tokenField.get(paused);
            if (token != currentlyRecreatingToken || paused.hashCode() != recreatingHashCode) {
                return false;
            }
            Object thread = RecreationSupport.threadField.get(paused);
            RecreationSupport.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    if (RecreationSupport.stopMethod != null) {
                        RecreationSupport.stopMethod.invoke(thread, token, false, "AppCompat recreation");
                    } else {
                        RecreationSupport.legacyStopMethod.invoke(thread, token, false);
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
            });
            return true;
        } catch (Throwable t) {
            Log.e("ActivityRecreator", "Exception while fetching field values", t);
            return false;
        }
    }
}
