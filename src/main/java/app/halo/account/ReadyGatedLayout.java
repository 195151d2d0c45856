/*
 * Lays out children with its enabled state gated twice: it is enabled only if the caller asks and
 * the ready action answers true, and it fades to 0.38 alpha when disabled.
 */
package app.halo.account;

import android.widget.LinearLayout;

import com.lightningflow.halo.HaloAccountActivity;

import functions.Action;

import runtime.Checks;

public final class ReadyGatedLayout extends LinearLayout {
    public final Action ready;
    public boolean enabled = true;

    public ReadyGatedLayout(HaloAccountActivity context, Action ready) {
        super(context);
        Checks.checkParameterNotNull(ready, "ready");
        this.ready = ready;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The enabled field keeps the requested value, but ready is read only here, so a change in
        // readiness shows after setEnabled runs again.
        super.setEnabled(enabled && (Boolean) ready.invoke());
        setAlpha(isEnabled() ? 1.0F : 0.38F);
    }
}
