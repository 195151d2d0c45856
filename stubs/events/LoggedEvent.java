// Stand-in: datatransport's EventInternal under an invented name.
package events;

import java.util.Map;

public final class LoggedEvent {
    public final String transportName;
    public final Integer code;
    public final Payload payload;
    public final long timestampMs;
    public final long uptimeMs;
    public final Map metadata;

    public LoggedEvent(String transportName, Integer code, Payload payload, long timestampMs, long uptimeMs, Map metadata) {
        // Accepts nulls; EventInternal rejects null transportName, payload or metadata.
        this.transportName = transportName;
        this.code = code;
        this.payload = payload;
        this.timestampMs = timestampMs;
        this.uptimeMs = uptimeMs;
        this.metadata = metadata;
    }
}
