/*
 * Adapts an Action to CompoundButton's checked-change listener: every change, on or off, calls
 * invoke once without the new state, so an action that needs the state must read it itself.
 */
package app.halo.ui;

import android.widget.CompoundButton;

import functions.Action;

import runtime.Checks;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final Action action;

    public ToggleListener(Action action) {
        this.action = action;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Checks.checkNotNullParameter(compoundButton, "<unused var>");
        this.action.invoke();
    }
}
