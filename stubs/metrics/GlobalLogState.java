// Stand-in: datatransport's firebase TimeWindow (start and end of the metrics window) under the name the callers use.
package metrics;

public final class GlobalLogState {
    public final long startMs;
    public final long endMs;

    public GlobalLogState(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
