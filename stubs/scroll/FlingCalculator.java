// Stand-in: androidx AutoScrollHelper.ClampedScroller under invented names.
package scroll;

public final class FlingCalculator {
    public long startTime = Long.MIN_VALUE;
    /** When the scroll was asked to stop; -1 while running. */
    public long endTime = -1L;
    /** When the last delta was taken. */
    public long lastTime;
    /** The ramp value when the stop was asked. */
    public float velocity;
    /** Ramp-down length in ms. */
    public int timeout = 500;
    /** Target speed, signed by direction. */
    public float scrollSpeed;
    private final int rampUp = 500;

    /**
     * The ramp at time now: 0 before the start, up to 0.5 over the ramp-up, and after a stop from
     * the mirrored value up to 1 over the ramp-down, so that 4v(1 - v) rises and falls smoothly.
     */
    public float interpolate(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (endTime < 0 || now < endTime) {
            return 0.5f * clamp((now - startTime) / (float) rampUp);
        }
        return (1f - velocity) + velocity * clamp((now - endTime) / (float) timeout);
    }

    private static float clamp(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }
}
