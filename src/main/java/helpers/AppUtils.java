/*
 * Forwards a node's label, state and hint unchanged to app.vpn.AppUtils.applyAccessibilityLabel,
 * which does all the work.
 */
package helpers;

import android.view.accessibility.AccessibilityNodeInfo;

/** The app's accessibility-label helper under the name ProtectionAccessibilityDelegate calls it by. */
public final class AppUtils {
    private AppUtils() {
    }

    public static void setNodeAccessibilityText(AccessibilityNodeInfo info, String label, String state, String hint) {
        app.vpn.AppUtils.applyAccessibilityLabel(info, label, state, hint);
    }
}
