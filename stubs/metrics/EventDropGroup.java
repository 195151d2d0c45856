// Stand-in: datatransport's firebase LogSourceMetrics under the name the callers use.
package metrics;

import java.util.List;

public final class EventDropGroup {
    /** Read by the caller only for class initialisation (R8 left the read of the default instance). */
    public static final int DEFAULT_COUNT = 0;

    public final String logSource;
    public final List<DroppedEventRecord> logEventDropped;

    public EventDropGroup(String logSource, List<DroppedEventRecord> logEventDropped) {
        this.logSource = logSource;
        this.logEventDropped = logEventDropped;
    }
}
