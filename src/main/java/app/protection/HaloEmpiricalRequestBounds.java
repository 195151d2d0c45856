/*
 * Keeps the wall-clock time a request was sent, together with SystemClock.elapsedRealtime()
 * readings taken at send and at receipt. It uses them to detect clock changes and to turn
 * wall-clock deadlines into elapsed-realtime deadlines. The check methods throw
 * IllegalArgumentException with the code sdpn_android_empirical_clock_changed.
 */
package app.protection;

import android.os.SystemClock;

import java.time.Duration;
import java.time.Instant;

public final class HaloEmpiricalRequestBounds {
    public final Instant sentAt;
    public final long sentElapsedMs;
    public final long receivedElapsedMs;

    public HaloEmpiricalRequestBounds(Instant sentAt, long sentElapsedMs, long receivedElapsedMs) {
        this.sentAt = sentAt;
        this.sentElapsedMs = sentElapsedMs;
        this.receivedElapsedMs = receivedElapsedMs;
    }

    /**
     * Rejects an elapsed reading earlier than the receive reading, and bounds whose receive
     * reading comes before the send reading.
     */
    public void verifyReceivedElapsed(long elapsed) {
        if (elapsed < receivedElapsedMs || receivedElapsedMs < sentElapsedMs) {
            throw new IllegalArgumentException("sdpn_android_empirical_clock_changed");
        }
    }

    // Maps a wall-clock deadline onto the elapsed-realtime clock, keeping one second of margin
    public long deadlineMillis(Instant now, Instant expireAt) {
        if (expireAt.compareTo(now) <= 0) {
            throw new IllegalArgumentException("sdpn_android_empirical_deadline_invalid");
        }
        // The deadline is counted from the send reading, not from a current one. With
        // sentElapsedMs 10,000 and expireAt 30 s after now, the result is 10,000 + 29,000 =
        // 39,000. addExact throws ArithmeticException on overflow.
        return Math.addExact(sentElapsedMs, Duration.between(now, expireAt).toMillis() - 1_000L);
    }

    public static void verifyNow(HaloEmpiricalRequestBounds bounds) {
        Instant now = Instant.now();
        // Both clocks are read back to back, so the skew check compares readings taken at nearly
        // the same moment.
        bounds.verifyClock(now, SystemClock.elapsedRealtime());
    }

    // Fails when wall-clock and elapsed time drifted apart by more than a second since sending
    public void verifyClock(Instant now, long elapsed) {
        if (elapsed < receivedElapsedMs || receivedElapsedMs < sentElapsedMs) {
            throw new IllegalArgumentException("sdpn_android_empirical_clock_changed");
        }
        // Suppose sentAt to now is 5,000 ms. An elapsed gain of 5,800 ms differs by 800 and
        // passes; a gain of 6,200 ms differs by 1,200 and throws.
        int maxSkewMillis = 1000;
        long actual = Duration.between(sentAt, now).toMillis();
        long expected = elapsed - sentElapsedMs;
        if (Math.abs(actual - expected) > maxSkewMillis) {
            throw new IllegalArgumentException("sdpn_android_empirical_clock_changed");
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HaloEmpiricalRequestBounds value)) return false;
        if (!c4.i_2.a(sentAt, value.sentAt)) return false;
        if (sentElapsedMs != value.sentElapsedMs) return false;
        return receivedElapsedMs == value.receivedElapsedMs;
    }

    @Override
    public int hashCode() {
        int result = sentAt.hashCode();
        result = 31 * result + Long.hashCode(sentElapsedMs);
        result = 31 * result + Long.hashCode(receivedElapsedMs);
        return result;
    }

    @Override
    public String toString() {
        return "HaloEmpiricalRequestBounds(sentAt=" + sentAt + ", sentElapsedMs=" + sentElapsedMs
            + ", receivedElapsedMs=" + receivedElapsedMs + ")";
    }
}
