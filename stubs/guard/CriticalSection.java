// Stand-in: datatransport's SynchronizationGuard.CriticalSection under the name the callers use (invoke = execute).
package guard;

public interface CriticalSection {
    Object invoke();
}
