/*
 * Tracks which AccountSession and Session are current and gates writes on them. start sets the
 * pair, update and finish run a persist callback only while the same flow and an equal session are
 * current, and reset clears the pair. Every method holds this object's monitor, so a start or
 * reset can't slip between the check and the persist.
 */
package app.halo.session;

import kotlin.jvm.functions.Function1;

/**
 * The activity's coordinator of account flows (its accountFlow; also the lock the activity waits
 * on before it replaces the session). A flow's activation work starts here with its session;
 * what that work persists (the activation, the session, a cleared activation) is handed in as a
 * callback that runs under this object's lock, and only while that flow and session are still the
 * current ones, so a superseded or signed-out flow writes nothing.
 */
public final class AccountFlow {
    private AccountSession currentFlow;
    private Session currentSession;

    /** Makes flow, with session, the current one. */
    public synchronized void start(AccountSession flow, Session session) {
        this.currentFlow = flow;
        this.currentSession = session;
    }

    public synchronized boolean isCurrent(AccountSession flow, Session session) {
        // The flow is compared by identity and the session by equals; null is never current, so
        // after reset every check fails until the next start.
        return flow != null && flow == currentFlow && session != null && session.equals(currentSession);
    }

    /** Runs persist(session) if flow and session are still current; true when it ran. */
    public synchronized boolean update(AccountSession flow, Session session, Function1 persist) {
        if (!isCurrent(flow, session)) {
            return false;
        }
        // persist runs with the monitor held, so a slow persist also blocks start, reset and the
        // activity waiting on this lock.
        persist.invoke(session);
        return true;
    }

    /**
     * Ends the flow's activation work on activation (null when the device has none): if the flow
     * is still current, runs persist(session) and records result (null when nothing was checked) as
     * the flow's activation state.
     */
    public synchronized boolean finish(AccountSession flow, Session session, Activation activation, AccountActivation result,
            Function1 persist) {
        if (!isCurrent(flow, session)) {
            return false;
        }
        persist.invoke(session);
        // complete runs only after persist returns, still under this lock, and takes the flow's
        // own lock as well; a persist that throws leaves the flow's state unchanged.
        flow.complete(result);
        return true;
    }

    /** Drops the current flow (sign-out, account deletion): later updates of it persist nothing. */
    public synchronized void reset() {
        // Only a new start makes any flow current again.
        this.currentFlow = null;
        this.currentSession = null;
    }
}
