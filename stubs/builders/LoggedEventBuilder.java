// Stand-in: datatransport's runtime.EventInternal.Builder under the name the callers use.
package builders;

import events.LoggedEvent;
import events.Payload;

import java.util.Map;

/**
 * Properties are public fields set directly, where the library's builder takes each one through a
 * setter method.
 */
public final class LoggedEventBuilder {
    public String transportName;
    public Integer code;
    public Payload payload;
    public Long timestampMs;
    public Long uptimeMs;
    public Map<String, String> metadata;

    public LoggedEvent build() {
        String missing = missing(transportName, payload, timestampMs, uptimeMs, metadata);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        return new LoggedEvent(transportName, code, payload, timestampMs, uptimeMs, metadata);
    }

    // The names of the required properties still unset, each after a space.
    static String missing(String transportName, Payload payload, Long timestampMs, Long uptimeMs, Map<String, String> metadata) {
        String missing = "";
        if (transportName == null) {
            missing += " transportName";
        }
        if (payload == null) {
            missing += " encodedPayload";
        }
        if (timestampMs == null) {
            missing += " eventMillis";
        }
        if (uptimeMs == null) {
            missing += " uptimeMillis";
        }
        if (metadata == null) {
            missing += " autoMetadata";
        }
        return missing;
    }
}
