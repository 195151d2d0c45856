/*
 * Exposes one shared InstantClock instance, so every entitlement check reads the same clock.
 */
package entitlement;

import clock.InstantClock;

/** The clock the entitlement checks read (Instant::now). */
public final class ClockHolder {
    public static final InstantClock instance = InstantClock.INSTANCE;

    private ClockHolder() {
    }
}
