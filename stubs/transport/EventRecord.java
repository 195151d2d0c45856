// Stand-in: datatransport's runtime.EventInternal under the name the callers use.
package transport;

import builders.EventRecordBuilder;

import events.Payload;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds an event's values as given; unlike the library's AutoValue class, nothing here rejects a
 * null transport name, payload or metadata.
 */
public final class EventRecord {
    public final String transportName;
    public final Integer code;
    public final Payload payload;
    public final long timestampMs;
    public final long uptimeMs;
    public final Map<String, String> metadata;

    public EventRecord(String transportName, Integer code, Payload payload, long timestampMs, long uptimeMs, Map<String, String> metadata) {
        this.transportName = transportName;
        this.code = code;
        this.payload = payload;
        this.timestampMs = timestampMs;
        this.uptimeMs = uptimeMs;
        this.metadata = metadata;
    }

    /** A builder holding this event's values and its own copy of the metadata. */
    public EventRecordBuilder toBuilder() {
        EventRecordBuilder builder = new EventRecordBuilder();
        builder.transportName = transportName;
        builder.code = code;
        builder.payload = payload;
        builder.timestampMs = timestampMs;
        builder.uptimeMs = uptimeMs;
        builder.metadata = new HashMap<>(metadata);
        return builder;
    }
}
