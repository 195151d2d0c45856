/*
 * Supplies custom accessibility text for a view: the role, state and hint strings given at
 * construction are written onto the node each time the framework builds the view's accessibility
 * info, after the platform's default fill-in.
 */
package app.halo.ui;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import runtime.Checks;

import helpers.AppUtils;

public final class DescribedAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String hintText;
    public final String roleDescription;
    public final String stateDescription;

    public DescribedAccessibilityDelegate(String roleDescription, String stateDescription, String hintText) {
        this.roleDescription = roleDescription;
        this.stateDescription = stateDescription;
        this.hintText = hintText;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        Checks.checkNotNullParameter(view, "host");
        Checks.checkNotNullParameter(accessibilityNodeInfo, "info");
        // The default fill runs first so the three custom strings are applied on top of it instead
        // of being replaced by it.
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        AppUtils.setNodeAccessibilityText(accessibilityNodeInfo, this.roleDescription, this.stateDescription, this.hintText);
    }
}
