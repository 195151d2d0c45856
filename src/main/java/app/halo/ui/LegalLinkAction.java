/*
 * Opens one of three fixed web pages through the navigator when invoked: index 0 opens the terms
 * page, 1 the privacy page, and any other value the support page. Every path returns Unit.
 */
package app.halo.ui;

import app.halo.account.VpnCallbackAdapter;

import kotlin.Unit;

import functions.Action;

public final class LegalLinkAction implements Action {
    public final int index;
    public final VpnCallbackAdapter navigator;

    public LegalLinkAction(VpnCallbackAdapter navigator, int index) {
        this.index = index;
        this.navigator = navigator;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                this.navigator.invoke("https://vendor.example/terms");
                break;
            case 1:
                this.navigator.invoke("https://vendor.example/privacy");
                break;
            // Any index other than 0 and 1, including negatives such as -1 or larger values such
            // as 7, falls through to the support address.
            default:
                this.navigator.invoke("https://vendor.example/support");
                break;
        }
        return Unit.INSTANCE;
    }
}
