// Stand-in: datatransport's scheduling.persistence.PersistedEvent under the name the callers use.
package persistence;

import transport.EventContext;
import transport.EventRecord;

public final class StoredEvent {
    public final long id;
    public final EventContext context;
    public final EventRecord event;

    public StoredEvent(long id, EventContext context, EventRecord event) {
        this.id = id;
        this.context = context;
        this.event = event;
    }
}
