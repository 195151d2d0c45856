/*
 * Callback interface that is handed an exception from a task that did not succeed.
 */
package tasks;

public interface FailureListener {
    void onFailure(Exception exc);
}
