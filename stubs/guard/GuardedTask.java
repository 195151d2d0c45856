// Stand-in: datatransport's SynchronizationGuard.CriticalSection under the name the callers use (call = execute).
package guard;

public interface GuardedTask {
    Object call();
}
