/*
 * Opens the account-check preferences file on the application context; only clearing is offered
 * here, so checked_at_ms is read and written through the public prefs field.
 */
package app.halo.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The activity's record of its last account check ("checked_at_ms", the wall-clock time it
 * finished), in private preferences. A tunnel failure recorded before that time is stale.
 */
public final class CheckCache {
    public static final String PREFERENCES = "halo_account_check_v1";

    public final SharedPreferences prefs;

    public CheckCache(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Forgets the last check. */
    public void clear() {
        // Wipes every key in the file; apply writes to disk in the background, so a failed write
        // is not reported.
        prefs.edit().clear().apply();
    }
}
