// Stand-in: androidx TextViewCompat.OreoCallback (an ActionMode.Callback wrapper) under R8's name.
package b0;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/** Hands every call to the wrapped callback (the text view adds no menu items here). */
public final class j_2 implements ActionMode.Callback {
    private final ActionMode.Callback callback;

    public j_2(ActionMode.Callback callback, TextView textView) {
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // androidx's OreoCallback also adds the text's process-text items to the menu here.
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);
    }
}
