/*
 * Passes a label, state, hint and default mask unchanged to AppUtils.setAccessibilityLabelDefault,
 * with no logic of its own.
 */
package app.accessibility;

import android.view.View;

import app.vpn.AppUtils;

/** The app's accessibility-label helper (with its Kotlin default mask) under the name RegionPickerDialog calls it by. */
public final class AccessibilityUtils {
    private AccessibilityUtils() {
    }

    public static void setAccessibilityLabelWithDefaults(View view, String label, String state, String hint, int mask) {
        AppUtils.setAccessibilityLabelDefault(view, label, state, hint, mask);
    }
}
