/*
 * Holds the preferences file for system lockdown settings, which is separate from the connection
 * preferences.
 */
package vpn.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class LockdownPreferences {
    public final SharedPreferences prefs;

    public LockdownPreferences(Context context) {
        this.prefs = context.getSharedPreferences("halo_system_lockdown", 0);
    }
}
