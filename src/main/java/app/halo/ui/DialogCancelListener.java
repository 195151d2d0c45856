package app.halo.ui;

import android.content.DialogInterface;

/** Reports a cancelled consent dialog as a declined choice. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final VpnConsentDialog dialog;

    /**
     * Creates the listener.
     *
     * @param dialog the dialog to notify
     */
    public DialogCancelListener(VpnConsentDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Called when the dialog is cancelled, such as by pressing the back
     * button; the choice is reported as not agreed.
     *
     * @param d the cancelled dialog, ignored
     */
    @Override
    public final void onCancel(DialogInterface d) {
        // Sends back-press cancels through the same one-time guard, so they report "not now" at
        // most once.
        dialog.dismissWithChoice(false);
    }
}
