// Stand-in: androidx.core TraceCompat's API 29 helper under the name the callers use.
package tracing;

import android.os.Trace;

public final class TraceApi29 {
    private TraceApi29() {
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
