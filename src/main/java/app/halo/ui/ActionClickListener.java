package app.halo.ui;

import android.view.View;

import functions.Action;

import kotlin.Function;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function action;

    public ActionClickListener(Action action, int kind) {
        this.kind = kind;
        // Stored as Function and cast back to Action on each click, so the object passed in must
        // stay an Action.
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Both branches invoke the same action; kind does not change behaviour.
        switch (this.kind) {
            case 0:
                ((Action) this.action).invoke();
                return;
            default:
                ((Action) this.action).invoke();
                return;
        }
    }
}
