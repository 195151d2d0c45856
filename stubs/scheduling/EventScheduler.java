// Stand-in: datatransport's scheduling.DefaultScheduler (its event store and work scheduler) under the name the callers use.
package scheduling;

import events.Destination;

public final class EventScheduler {
    /** datatransport's scheduling.jobscheduling.WorkScheduler. */
    public interface Dispatcher {
        void schedule(Destination context, int attemptNumber, boolean force);
    }

    /** The SQLite event store. */
    public final Object store;
    public final Dispatcher dispatcher;

    public EventScheduler(Object store, Dispatcher dispatcher) {
        this.store = store;
        this.dispatcher = dispatcher;
    }
}
