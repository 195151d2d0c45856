/*
 * Offers Thread.sleep through the single shared INSTANCE; the private constructor leaves callers
 * that one object.
 */
package session;

/** Blocking waits for background work. */
public final class Pause {
    public static final Pause INSTANCE = new Pause();

    private Pause() {
    }

    /** Sleeps the calling thread for ms milliseconds; an interrupt ends it with InterruptedException. */
    public void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
