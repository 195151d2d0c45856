// Stand-in: androidx.activity.ComponentActivity under R8's name (an android.app.Activity).
package androidx.activity;

import android.app.Activity;

public class k_2 extends Activity {
    /** R8's accessor for {@code super.onBackPressed()}: Activity's own back handling, past any override. */
    public static void d(k_2 activity) {
        activity.activityOnBackPressed();
    }

    private void activityOnBackPressed() {
        super.onBackPressed();
    }
}
