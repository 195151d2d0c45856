// Stand-in: datatransport's scheduling.jobscheduling.Uploader (its stores) under the name the callers use.
package upload;

import persistence.EventStore;
import persistence.MetricsCounter;

public final class EventUploader {
    public final EventStore eventStore;
    public final MetricsCounter metricsCounter;

    public EventUploader(EventStore eventStore, MetricsCounter metricsCounter) {
        this.eventStore = eventStore;
        this.metricsCounter = metricsCounter;
    }
}
