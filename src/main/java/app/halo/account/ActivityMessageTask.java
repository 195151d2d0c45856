/*
 * Runnable that hands a stored message to the account activity: mode 0 shows it as a notice, and
 * any other mode passes it to handleSubscriptionEnded with 1.
 */
package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

public final class ActivityMessageTask implements Runnable {

    public final int mode;

    public final HaloAccountActivity activity;

    public final String message;

    public ActivityMessageTask(HaloAccountActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                HaloAccountActivity it = this.activity;
                String str = this.message;
                it.showNotice(str);
                return;
            default:
                // Every mode other than 0 ends here, so modes 1, 2 and higher behave the same.
                HaloAccountActivity.handleSubscriptionEnded(this.activity, this.message, 1);
                return;
        }
    }
}
