/*
 * check returns normally while the operation may go on and throws to stop it.
 */
package app.guard;

/** Checked before each step of an operation; throws once the operation may no longer go on. */
public interface OperationGuard {
    void check();
}
