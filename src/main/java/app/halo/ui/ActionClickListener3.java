/*
 * Runs the stored action on click, gated by a type code and a flag. Type 0 runs it only when
 * `enabled` is false. Type 1 and every other type run it only when `enabled` is true.
 */
package app.halo.ui;

import android.view.View;

import functions.Action;
import app.halo.account.ActivityServiceFactory;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int actionType;
    public final boolean enabled;
    public final Action action;

    public ActionClickListener3(boolean enabled,
                                Action onClick,
                                int actionType) {
        this.actionType = actionType;
        this.enabled = enabled;
        this.action = onClick;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                if (!this.enabled) {
                    this.action.invoke();
                }
                break;
            case 1:
                if (this.enabled) {
                    this.action.invoke();
                }
                break;
            default:
                // For any type other than 0 or 1, the cast to ActivityServiceFactory happens
                // before the flag is checked, so it runs even when nothing is invoked.
                ActivityServiceFactory invoke = (ActivityServiceFactory) this.action;
                if (this.enabled) {
                    invoke.invoke();
                }
                break;
        }
    }
}
