/*
 * Presents one city's view on the map to accessibility services as a button, with a selected
 * state, an enabled state and a spoken status. An accessibility click goes to the same
 * sheet.callbacks that a tap on the map uses, passing the stored session preference. selected and
 * available are fixed when the delegate is built. sheet.switching and sheet.regionState are read
 * on every call, so they always reflect the sheet's current state.
 */
package app.halo.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.halo.HaloRegionPreference;
import helpers.AppUtils;
import labels.LabelFormat;
import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes a map city as a button to accessibility services.
 */
public final class ProtectionAccessibilityDelegate extends View.AccessibilityDelegate {
  public final RegionPickerDialog sheet;

  public final HaloRegionPreference session;

  public final RegionPin pin;

  public final boolean selected;

  public final boolean available;

  public ProtectionAccessibilityDelegate(final boolean selected,
                                  final boolean available,
                                  final RegionPickerDialog sheet,
                                  final RegionPin pin,
                                  final HaloRegionPreference session) {
    super();
    this.selected = selected;
    this.available = available;
    this.sheet = sheet;
    this.pin = pin;
    this.session = session;
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
    Intrinsics.checkNotNullParameter(host, "host");
    Intrinsics.checkNotNullParameter(info, "info");
    super.onInitializeAccessibilityNodeInfo(host, info);
    // Reporting the Button class makes services announce the node as something that can be
    // pressed.
    info.setClassName("android.widget.Button");
    info.setSelected(selected);
    // The same condition, available and not switching, gates the click action below and
    // performAccessibilityAction. A node that is shown as disabled therefore cannot be clicked.
    info.setEnabled(available && !sheet.switching);
    // Status choice: a null regionState gives "Checking availability". Otherwise an unavailable
    // city gives "Unavailable". Otherwise the status is "Selected, available" or "Available",
    // depending on selected. For example, with regionState set, available true and selected false,
    // the status is "Available".
    AppUtils.setNodeAccessibilityText(info, LabelFormat.toSpokenLabel(pin.label), sheet.regionState != null ? !available ? "Unavailable" : selected ? "Selected, available" : "Available" : "Checking availability", null);
    if (available && !sheet.switching) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    }
  }

  @Override
  public final boolean performAccessibilityAction(final View host, final int action, final Bundle arguments) {
    Intrinsics.checkNotNullParameter(host, "host");
    if (action == AccessibilityNodeInfo.ACTION_CLICK && available && !sheet.switching) {
      sheet.callbacks.invoke(session);
      return true;
    }
    // Actions other than an enabled click fall through to the default handling.
    return super.performAccessibilityAction(host, action, arguments);
  }
}
