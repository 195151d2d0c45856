/*
 * Two static holders shared across the whole process. They start as false and null and are not
 * persisted, so a process restart forgets both.
 */
package app.halo.session;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Account deletion across the app: inProgress admits one deletion at a time (taken by the delete
 * dialog, released by AccountTask however the deletion ends); deletedMessage keeps the deleted
 * session's message once the server confirmed the deletion.
 */
public final class DeletionState {
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * Volatile, so a message set on one thread is seen by the UI thread.
     */
    public static volatile String deletedMessage;

    private DeletionState() {
    }
}
