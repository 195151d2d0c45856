/*
 * Serves as a no-argument Action that forwards a fixed page address to the owner's website
 * callback.
 */
package app.halo.ui;

import app.common.VoidResult;
import functions.Action;

/** Opens the support page (0) or the privacy page (any other value). */
public final class SupportLinkAction implements Action {
    public final int page;
    public final Actions owner;

    public SupportLinkAction(Actions owner, int page) {
        this.page = page;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Only 0 has its own case; negative values and any other numbers take the default branch.
        switch (page) {
            case 0:
                {
                    owner.onOpenWebsite.invoke("https://vpn-provider.example/support");
                    break;
                }
            default:
                {
                    owner.onOpenWebsite.invoke("https://vpn-provider.example/privacy");
                    break;
                }
        }
        // Returns the shared VoidResult instance because Action requires a result and this action
        // has none.
        return VoidResult.INSTANCE;
    }
}
