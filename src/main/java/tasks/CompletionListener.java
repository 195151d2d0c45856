/*
 * Callback interface that receives a task once it has finished, whatever its outcome.
 */
package tasks;

import app.vpn.Task;

public interface CompletionListener {
    void onComplete(Task task);
}
