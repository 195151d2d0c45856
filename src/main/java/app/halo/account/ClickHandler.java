/*
 * Routes one click to one of five targets chosen by kind, casting target to the type that kind
 * expects; a mismatched target throws ClassCastException on click.
 */
package app.halo.account;

import android.view.View;


import app.halo.ui.RegionPickerDialog;
import app.halo.ui.VpnConsentDialog;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ActivityServiceFactory factory = (ActivityServiceFactory) this.target;
                factory.call();
                return;
            case 1:
                ((HaloAccountTask) this.target).call();
                return;
            case 2:
                ((RegionPickerDialog) this.target).selectionCallback.call();
                return;
            case 3:
                ((ActivityFlagAction) this.target).call();
                return;
            // Every kind other than 0 through 3, including negative ones, treats target as a
            // VpnConsentDialog and runs its onLearnMore action.
            default:
                ((VpnConsentDialog) this.target).onLearnMore.call();
                return;
        }
    }
}
