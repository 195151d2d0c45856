// Stand-in: androidx TraceCompat's static state under an invented name.
package trace;

import android.os.Build;

public final class TraceSupport {
    public static final int apiLevel = Build.VERSION.SDK_INT;

    private TraceSupport() {
    }
}
