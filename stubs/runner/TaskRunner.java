// Stand-in: datatransport's SynchronizationGuard under the name the callers use (execute = runCriticalSection).
package runner;

import sync.GuardedWork;

public interface TaskRunner {
    Object execute(GuardedWork work);
}
