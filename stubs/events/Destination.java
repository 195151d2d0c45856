// Stand-in: datatransport's TransportContext under an invented name.
package events;

import encoding.EventPriority;

public final class Destination {
    public final String backendName;
    public final byte[] extras;
    public final EventPriority priority;

    public Destination(String backendName, byte[] extras, EventPriority priority) {
        // Accepts nulls; TransportContext rejects null backendName or priority.
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }
}
