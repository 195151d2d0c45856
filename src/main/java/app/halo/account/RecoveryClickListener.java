/*
 * Serves two unrelated click handlers, with owner and target typed by kind. Kind 0 treats them as
 * the activity and its recovery button: it disconnects, hides the button and tells the user. Any
 * other kind treats them as a RegionPickerDialog and the region to pass to its callbacks.
 */
package app.halo.account;

import android.view.View;
import android.widget.Button;

import app.halo.HaloRegionPreference;
import app.halo.ui.RegionPickerDialog;

import com.lightningflow.halo.HaloAccountActivity;

/**
 * Click listener: kind 0 cancels connection recovery, other kinds pick a region.
 */
public final class RecoveryClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public RecoveryClickListener(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Objects that do not match the kind fail with a ClassCastException at the casts.
        if (kind == 0) {
            HaloAccountActivity activity = (HaloAccountActivity) owner;
            Button recoveryButton = (Button) target;
            activity.disconnectVpn();
            recoveryButton.setVisibility(View.GONE);
            activity.showNotice("Connection recovery cancelled.");
            return;
        }
        RegionPickerDialog dialog = (RegionPickerDialog) owner;
        HaloRegionPreference region = (HaloRegionPreference) target;
        dialog.callbacks.invoke(region);
    }
}
