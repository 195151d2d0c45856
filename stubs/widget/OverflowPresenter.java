// Stand-in: appcompat's ActionMenuPresenter (overflow menu control) under an invented name.
package widget;

import android.widget.ActionMenuView;

public final class OverflowPresenter {
    private final ActionMenuView menuView;

    public OverflowPresenter(ActionMenuView menuView) {
        this.menuView = menuView;
    }

    /** Closes the overflow menu; false when none was open. */
    public boolean hideOverflowMenu() {
        return menuView.hideOverflowMenu();
    }
}
