// Stand-in: datatransport's ClientHealthMetricsStore under the name the callers use.
package persistence;

import metrics.DropReason;

public interface MetricsCounter {
    void recordDropped(long count, DropReason reason, String logSource);
}
