/*
 * Reads the kill switch setting from the connection preferences file and treats an unset value as
 * enabled, as ComponentFactory kind 0 does.
 */
package vpn.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class KillSwitchStore {
    public final SharedPreferences prefs;

    public KillSwitchStore(Context context) {
        this.prefs = context.getSharedPreferences("halo_connection_preferences", 0);
    }

    public final boolean isKillSwitchEnabled() {
        return this.prefs.getBoolean("kill_switch_enabled", true);
    }
}
