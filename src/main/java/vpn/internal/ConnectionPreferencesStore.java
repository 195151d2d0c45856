/*
 * Holds the connection preferences file, the same file that KillSwitchStore reads the kill switch
 * flag from.
 */
package vpn.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectionPreferencesStore {
    public final SharedPreferences prefs;

    public ConnectionPreferencesStore(Context context) {
        this.prefs = context.getSharedPreferences("halo_connection_preferences", 0);
    }
}
