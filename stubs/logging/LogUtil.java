// Stand-in: datatransport's runtime.logging.Logging (w) under the name the callers use.
package logging;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void warn(String tag, String format, Object arg) {
        String fullTag = "TRuntime.".concat(tag);
        // Level 5 is WARN. Formatting happens only when the tag is loggable.
        if (Log.isLoggable(fullTag, 5)) {
            Log.w(fullTag, String.format(format, arg));
        }
    }
}
