/*
 * Persists whether a connect has been requested, along with a generation counter that grows by one
 * for each new request; writes and the generation read hold one lock shared by all instances.
 */
package vpn.internal;

import android.content.Context;
import android.content.SharedPreferences;

import runtime.Checks;

public final class ConnectIntentStore {
    public static final Object lock = new Object();
    public final SharedPreferences prefs;

    public ConnectIntentStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("halo_connect_intent", 0);
        Checks.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    public final void clearConnectRequest() {
        synchronized (lock) {
            // Only the flag is removed and the generation stays, so the next request continues
            // counting from it.
            this.prefs.edit().remove("connect_requested").apply();
        }
    }

    public final boolean isConnectRequested() {
        return this.prefs.getBoolean("connect_requested", false);
    }

    public final void requestConnect() {
        synchronized (lock) {
            // A repeated request while one is pending changes nothing, so the generation goes from
            // 0 to 1 on the first call and stays 1 until the flag is cleared.
            if (!isConnectRequested()) {
                // Starting a request also drops any recorded user disconnect.
                this.prefs.edit().putLong("connect_generation", this.prefs.getLong("connect_generation", 0L) + 1).putBoolean("connect_requested", true).remove("user_disconnected").apply();
            }
        }
    }

    public final Long getConnectGeneration() {
        synchronized (lock) {
            if (isConnectRequested()) {
                return Long.valueOf(prefs.getLong("connect_generation", 0L));
            }
            return null;
        }
    }
}
