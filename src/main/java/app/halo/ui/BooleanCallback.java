/*
 * Holds a VpnConsentDialog and a kind, and closes that dialog with the matching choice each time
 * the Action is invoked.
 */
package app.halo.ui;

import functions.Action;
import app.common.VoidResult;

/** Dismisses the dialog with a fixed choice: kind 0 accepts, any other kind declines. */
public final class BooleanCallback implements Action {

    public final int kind;

    public final VpnConsentDialog target;

    public BooleanCallback(VpnConsentDialog dialog, int kind) {
        this.kind = kind;
        this.target = dialog;
    }

    @Override
    public final Object invoke() {
        // Only 0 accepts; negative kinds and every other positive kind decline.
        switch (this.kind) {
            case 0:
                this.target.dismissWithChoice(true);
                break;
            default:
                this.target.dismissWithChoice(false);
                break;
        }
        return VoidResult.INSTANCE;
    }
}
