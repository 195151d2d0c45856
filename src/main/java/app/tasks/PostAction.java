/*
 * Runs one deferred action picked by kind on two untyped operands. The constructor only stores
 * them; run casts first and second to the types its case expects, so pairing a kind with other
 * operand types throws ClassCastException when the action runs. Kinds 3 and 4 share a case, and
 * every kind other than 3, 4, 5, 8 and 13 reaches the default branch, which treats first as a View
 * and second as its RegionPickerDialog.
 */
package app.tasks;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import app.halo.ui.RegionPickerDialog;

import com.lightningflow.halo.HaloAccountActivity;

import session.LogoutResult;

import auth.AuthSession;

import credentials.ResultCallback;

import provider.ProviderSession;

/**
 * R8-merged Runnable; kind selects what first and second hold. Kinds 3 and 4 hand a value to a
 * credential callback, 8 and 13 hand a response to a credential controller's callback (these run
 * on the executor the caller chose). Kind 5 hands the outcome of an account deletion (AccountTask)
 * to the activity on its UI thread. Kind 17 is the region picker's: once laid out, the small
 * AUTOMATIC button gets a touch area of at least 48dp on its parent.
 */
public final class PostAction implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public PostAction(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
            case 4:
                ((ResultCallback) first).onResult(second);
                return;
            case 5:
                ((HaloAccountActivity) first).handleDeletionResult((LogoutResult) second);
                return;
            case 8:
                ((ProviderSession) first).getCallback().onResult(second);
                return;
            case 13:
                ((AuthSession) first).getCallback().onResult(second);
                return;
            default: {
                View button = (View) first;
                RegionPickerDialog dialog = (RegionPickerDialog) second;
                // A rebuild since the post has replaced this button: nothing to widen.
                if (!(button.getParent() instanceof View)) {
                    return;
                }
                Rect area = new Rect();
                button.getHitRect(area);
                int minimum = dialog.toDp(48);
                // The area grows evenly on both sides of each short dimension.
                if (area.height() < minimum) {
                    // Adding one before halving rounds up, so the area never ends short of the
                    // minimum: a height of 99 against a minimum of 126 grows 14 on each side, (126
                    // - 99 + 1) / 2, giving 127.
                    int grow = (minimum - area.height() + 1) / 2;
                    area.top -= grow;
                    area.bottom += grow;
                }
                if (area.width() < minimum) {
                    int grow = (minimum - area.width() + 1) / 2;
                    area.left -= grow;
                    area.right += grow;
                }
                ((View) button.getParent()).setTouchDelegate(new TouchDelegate(area, button));
                return;
            }
        }
    }
}
