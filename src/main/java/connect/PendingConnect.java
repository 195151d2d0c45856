/*
 * Holds the permission-pending connect and the generation it belongs to, guarded by a synchronized
 * reset.
 */
package connect;

/**
 * A connect waiting for Android's VPN permission: the connect generation it was asked for. The
 * permission result resumes the connect only while active and for that generation.
 */
public final class PendingConnect {
    public boolean active;
    public long generation;

    /**
     * Resets to the idle state, with active false and generation zero, in one synchronized step.
     */
    public synchronized void clear() {
        active = false;
        generation = 0L;
    }
}
