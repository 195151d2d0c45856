/*
 * Opens one of two fixed web pages through the owner's `onOpenWebsite` callback. Kind 0 opens the
 * privacy page and every other kind the support page. It then returns `Unit.INSTANCE` to satisfy
 * the Action result.
 */
package app.halo.ui;

import kotlin.Unit;
import functions.Action;

public final class LinkOpenAction implements Action {
    public final int linkKind;
    public final SettingsActions owner;

    public LinkOpenAction(SettingsActions owner, int linkKind) {
        this.linkKind = linkKind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.linkKind) {
            case 0:
                this.owner.onOpenWebsite.invoke("https://app-vendor.example/privacy");
                break;
            default:
                this.owner.onOpenWebsite.invoke("https://app-vendor.example/support");
                break;
        }
        return Unit.INSTANCE;
    }
}
