/*
 * Saves the time of the last magic-link request in one preferences file; nothing here reads it
 * back.
 */
package app.halo.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the last magic sign-in link was requested, by the wall clock and by the elapsed-realtime
 * clock (which a clock change cannot move), in private preferences.
 */
public final class RequestStore {
    public static final String PREFERENCES = "halo_magic_link_request_v1";

    public final SharedPreferences prefs;

    public RequestStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Both times go in one edit, so they are replaced together; apply writes in the background and
     * reports no failure.
     */
    public void record(long wallClockMs, long elapsedRealtimeMs) {
        prefs.edit().putLong("requested_at_ms", wallClockMs).putLong("requested_elapsed_ms", elapsedRealtimeMs).apply();
    }
}
