/*
 * Reports whether the stored accepted disclosure version matches one fixed version string.
 */
package vpn.internal;

import android.content.Context;
import android.content.SharedPreferences;

import runtime.Checks;

public final class DisclosureStore {
    public final SharedPreferences prefs;

    public DisclosureStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("halo_vpn_disclosure", 0);
        Checks.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    public final boolean isDisclosureAccepted() {
        // A missing entry reads as null and a stale version differs, so both count as not
        // accepted.
        return Checks.areEqual(this.prefs.getString("accepted_version", null), "2026-11-17");
    }
}
