/*
 * Forwards a view click to a stored callback by calling its a() method. The kind value is kept and
 * switched on, but every branch, including default, makes the same single call. The clicked view
 * is not read.
 */
package app.halo.account;

import android.view.View;


public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final b4.a_2 callback;

    public ClickActionListener(b4.a_2 action, int kind) {
        this.kind = kind;
        this.callback = action;
    }

    @Override
    public final void onClick(View view) {
        b4.a_2 callback;
        // For any kind, including values outside 0 to 8, onClick ends in exactly one call to
        // callback.a().
        switch (kind) {
            case 0:
                callback = this.callback;
                callback.a();
                return;
            case 1:
                callback = this.callback;
                callback.a();
                return;
            case 2:
                callback = this.callback;
                callback.a();
                return;
            case 3:
                callback = this.callback;
                callback.a();
                return;
            case 4:
                this.callback.a();
                return;
            case 5:
                this.callback.a();
                return;
            case 6:
                this.callback.a();
                return;
            case 7:
                this.callback.a();
                return;
            case 8:
                this.callback.a();
                return;
            default:
                this.callback.a();
                return;
        }
    }
}
