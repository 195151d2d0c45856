/*
 * Reads or creates this installation's device id in a private SharedPreferences file. deviceId is
 * synchronized so two threads calling it on first use cannot each create and store a different id.
 */
package clock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This installation's device id: "android-" and a random UUID, made once and kept in the app's
 * private preferences, so it stays the same until the app's data is cleared.
 */
public final class AndroidPlatform {
    public static final String PREFERENCES = "halo_device_identity";
    public static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    public AndroidPlatform(Context context) {
        // The application context is taken so the stored preferences do not keep an activity
        // alive.
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized String deviceId() {
        String stored = preferences.getString(KEY_DEVICE_ID, null);
        if (stored != null) {
            return stored;
        }
        String created = "android-" + UUID.randomUUID();
        // commit, not apply: the id must be on disk before anything is bound to it.
        if (!preferences.edit().putString(KEY_DEVICE_ID, created).commit()) {
            // A failed commit throws rather than returning an id that the next call would not find
            // again.
            throw new IllegalStateException("halo_device_id_persistence_failed");
        }
        return created;
    }
}
