// Stand-in: datatransport's firebase ClientMetrics under the name the callers use.
package metrics;

import java.util.List;

public final class MetricsSnapshot {
    public final GlobalLogState window;
    public final List<EventDropGroup> logSourceMetrics;
    public final GlobalMetrics globalMetrics;
    public final String appNamespace;

    public MetricsSnapshot(GlobalLogState window, List<EventDropGroup> logSourceMetrics, GlobalMetrics globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }
}
