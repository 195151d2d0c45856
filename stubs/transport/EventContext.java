// Stand-in: datatransport's runtime.TransportContext under the name the callers use.
package transport;

import androidx.lifecycle.t0_2;

import encoding.EventPriority;

public final class EventContext {
    public final String backendName;
    public final byte[] extras;
    public final EventPriority priority;

    public EventContext(String backendName, byte[] extras, EventPriority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    /** A new TransportContext.Builder (R8's t0_2) whose priority starts as DEFAULT. */
    public static t0_2 builder() {
        t0_2 builder = new t0_2();
        builder.f = EventPriority.DEFAULT;
        return builder;
    }
}
