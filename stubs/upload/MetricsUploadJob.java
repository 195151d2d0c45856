// Stand-in: datatransport's scheduling.jobscheduling.Uploader (its client-health metrics store) under the name the callers use.
package upload;

import persistence.MetricsCounter;

public final class MetricsUploadJob {
    public final MetricsCounter metricsStore;

    public MetricsUploadJob(MetricsCounter metricsStore) {
        this.metricsStore = metricsStore;
    }
}
