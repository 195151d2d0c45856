// Stand-in: datatransport's firebase LogEventDropped under the name the callers use.
package metrics;

public final class DroppedEventRecord {
    public final long eventsDroppedCount;
    public final DropReason reason;

    public DroppedEventRecord(long eventsDroppedCount, DropReason reason) {
        this.eventsDroppedCount = eventsDroppedCount;
        this.reason = reason;
    }
}
