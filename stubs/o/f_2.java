// Stand-in: androidx.core's AppOpsManagerCompat.Api29Impl under R8's names (a = getOpPackageName).
package o;

import android.content.Context;

public final class f_2 {
    private f_2() {
    }

    public static String a(Context context) {
        return context.getOpPackageName();
    }
}
