/*
 * Provides a single lock through a static field, shared by all code that reads it.
 */
package tasks;

import locks.Lock;

public abstract class TaskGlobals {
    public static final Lock sharedLock = new Lock();
}
