// Stand-in: datatransport's SQLiteEventStore seen as its SynchronizationGuard; persistence.EventStore implements it.
package queue;

import runner.TaskRunner;

public interface QueuedTaskRunner extends TaskRunner {
}
