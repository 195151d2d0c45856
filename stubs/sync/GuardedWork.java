// Stand-in: datatransport's SynchronizationGuard.CriticalSection under the name the callers use (perform = execute).
package sync;

public interface GuardedWork {
    Object perform();
}
