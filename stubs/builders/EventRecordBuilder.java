// Stand-in: datatransport's runtime.EventInternal.Builder under the name the callers use.
package builders;

import events.Payload;

import java.util.Map;

import transport.EventRecord;

/**
 * Properties are public fields set directly, where the library's builder takes each one through a
 * setter method.
 */
public final class EventRecordBuilder {
    public String transportName;
    public Integer code;
    public Payload payload;
    public Long timestampMs;
    public Long uptimeMs;
    public Map<String, String> metadata;

    public EventRecordBuilder addMetadata(String name, String value) {
        if (metadata == null) {
            throw new IllegalStateException("Property \"autoMetadata\" has not been set");
        }
        metadata.put(name, String.valueOf(value));
        return this;
    }

    public EventRecord build() {
        String missing = LoggedEventBuilder.missing(transportName, payload, timestampMs, uptimeMs, metadata);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        return new EventRecord(transportName, code, payload, timestampMs, uptimeMs, metadata);
    }
}
