/*
 * Adapts an Action to View.OnClickListener: each click, whatever the stored kind, calls the
 * action's invoke once and ignores the value it returns.
 */
package app.halo.ui;

import android.view.View;

import functions.Action;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Action action;

    public ActionClickListener(Action action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
