/*
 * Runs one of two deferred actions: kind 0 gives a button basePx padding at its start and end and
 * 10 dp at top and bottom, converted by the activity; any other kind passes basePx and the
 * activity slot to a call on the object held in button.
 */
package app.halo.account;

import android.widget.Button;

import com.lightningflow.halo.HaloAccountActivity;

public final class ButtonPaddingTask implements Runnable {
    public final int kind;
    public final Object button;
    public final int basePx;
    public final Object activity;

    public ButtonPaddingTask(int basePx, int kind, Object button, Object activity) {
        this.kind = kind;
        this.button = button;
        this.basePx = basePx;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Button button = (Button) this.button;
                int basePx = this.basePx;
                HaloAccountActivity haloAccountActivity = (HaloAccountActivity) this.activity;
                // Start and end padding are relative, so they follow the layout direction.
                button.setPaddingRelative(basePx, haloAccountActivity.dp(10), basePx, haloAccountActivity.dp(10));
                return;
            default:
                ((y0.a_2) this.button).b.i(this.basePx, this.activity);
                return;
        }
    }
}
