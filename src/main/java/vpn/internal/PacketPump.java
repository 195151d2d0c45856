/*
 * Pairs a worker thread with an AtomicReference read as that thread's failure, so callers can wait
 * for the thread to end or turn its end into an exception. awaitExit only joins. failIfStopped
 * reads the reference once, after seeing the thread dead, so a failure stored after that read is
 * not reported by that call.
 */
package vpn.internal;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class PacketPump {
    public final Thread thread;
    public final AtomicReference failure;

    public PacketPump(Thread thread, AtomicReference failure) {
        this.thread = thread;
        this.failure = failure;
    }

    /**
     * Waits up to millis for the thread and reports whether it has ended; 0 waits with no limit,
     * as Thread.join does, and an interruption surfaces as the undeclared InterruptedException.
     */
    public final boolean awaitExit(long millis) {
        try {
            Thread thread = this.thread;
            thread.join(millis);
            return !thread.isAlive();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns while the thread runs; once it has stopped, every call throws IllegalStateException
     * with the stored Throwable, possibly null, as cause.
     */
    public final void failIfStopped() {
        if (thread.isAlive()) {
            return;
        }
        Throwable failure = (Throwable) this.failure.get();
        String message = null;
        if (failure != null) {
            message = failure.getMessage();
            // Only protocol reasons are passed on as the stop message.
            if (message != null && !h4.n_2.h0(message, "sdpn_")) {
                message = null;
            }
        }
        // A missing failure, a null message or a message failing the h0 check all fall back to the
        // fixed packet-pump-stopped reason.
        if (message == null) {
            message = "sdpn_android_packet_pump_stopped";
        }
        throw new IllegalStateException(message, failure);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PacketPump)) {
            return false;
        }
        PacketPump other = (PacketPump) o;
        if (!Objects.equals(thread, other.thread)) {
            return false;
        }
        // AtomicReference keeps Object's identity equality, so two pumps are equal only when they
        // share the same thread and the very same reference object.
        if (!Objects.equals(failure, other.failure)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = thread.hashCode() * 31;
        return failure.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "PacketPump(thread=" + thread + ", failure=" + failure + ")";
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
