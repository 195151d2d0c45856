/*
 * Text watcher shared by the account screen's input fields and a SearchView, with mode choosing
 * the target. Modes 0 to 2 act after each edit by calling setEnabled again with a button's own
 * enabled field: mode 0 on signInButton, and modes 1 and 2 on reviewerSignInButton. Any other mode
 * treats the held callback as a SearchView and, on each change, stores its query text, sets
 * visibilities and refreshes it. beforeTextChanged and the private notify methods do nothing.
 */
package app.halo.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.lightningflow.halo.HaloAccountActivity;

public final class InputFieldWatcher implements TextWatcher {
    public final int mode;
    /**
     * Holds a HaloAccountActivity for modes 0 to 2 and a SearchView for any other mode. The cast
     * in each branch throws ClassCastException if the mode and the object do not match.
     */
    public final KeyEvent.Callback view;

    public InputFieldWatcher(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.view = callback;
    }

    private final void notifyAfterChange(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyBeforeChange(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyChanged(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyChanging(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyEditableChanged(Editable editable) {
    }

    private final void notifyStart(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyStop(int start, int before, int count, CharSequence charSequence) {
    }

    private final void notifyUpdate(int start, int before, int count, CharSequence charSequence) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        ReadyGatedLayout actionButton;
        switch (mode) {
            case 0:
                ReadyGatedLayout actionButton2 = ((HaloAccountActivity) this.view).signInButton;
                if (actionButton2 != null) {
                    // setEnabled runs again with the value the button already holds, once for
                    // every edit to the watched field.
                    actionButton2.setEnabled(actionButton2.enabled);
                    return;
                } else {
                    c4.i_2.g("signInButton");
                    throw null;
                }
            case 1:
                actionButton = ((HaloAccountActivity) this.view).reviewerSignInButton;
                if (actionButton != null) {
                    actionButton.setEnabled(actionButton.enabled);
                    return;
                } else {
                    c4.i_2.g("reviewerSignInButton");
                    throw null;
                }
            case 2:
                actionButton = ((HaloAccountActivity) this.view).reviewerSignInButton;
                if (actionButton != null) {
                    actionButton.setEnabled(actionButton.enabled);
                    return;
                } else {
                    c4.i_2.g("reviewerSignInButton");
                    throw null;
                }
            // Other modes, the SearchView case, need nothing after a change; their work happens in
            // onTextChanged.
            default:
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int currentMode = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                // Modes 0 to 2 do nothing while the text is changing; their work happens in
                // afterTextChanged.
                return;
            default:
                SearchView searchView = (SearchView) this.view;
                // Reads the field's current text, not the charSequence argument, stores it in a0,
                // and passes u the value true when that text is non-empty.
                boolean empty = TextUtils.isEmpty(searchView.a0 = searchView.r.getText());
                searchView.u(!empty);
                // y_3 is shown, and w hidden, only when W is set, P is clear and the text is
                // empty.
                int visibility = View.GONE;
                if (searchView.W && !searchView.P && empty) {
                    searchView.w.setVisibility(View.GONE);
                    visibility = View.VISIBLE;
                }
                searchView.y_3.setVisibility(visibility);
                // q and t run only after both visibilities have been set for this change.
                searchView.q();
                searchView.t();
                charSequence.toString();
                return;
        }
    }
}
