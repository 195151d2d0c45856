// Stand-in: datatransport's PersistedEvent under an invented name.
package eventstore;

import events.Destination;
import events.LoggedEvent;

public final class StoredEvent {
    public final long id;
    public final Destination destination;
    public final LoggedEvent event;

    public StoredEvent(long id, Destination destination, LoggedEvent event) {
        // Accepts nulls, which PersistedEvent.create rejects.
        this.id = id;
        this.destination = destination;
        this.event = event;
    }
}
