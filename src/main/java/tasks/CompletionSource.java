/*
 * Completes its own task with either a result or an exception. It sets the task's state while
 * holding the task's lock, then asks the task's dispatcher to flush the task after the lock is
 * released. The flush runs outside the lock, so dispatch work never holds the task's lock.
 */
package tasks;

import api.ApiException;

import app.precondition.Preconditions;

import dispatch.Dispatcher;

import app.vpn.Task;

public final class CompletionSource {
    public final Task task;

    /**
     * The completed flag and the exception change together in one locked step, so code holding the
     * lock never sees one without the other.
     */
    public final void setException(ApiException exc) {
        Task task = this.task;
        synchronized (task.lock) {
            task.ensureNotComplete();
            task.completed = true;
            task.exception = exc;
        }
        ((Dispatcher) task.dispatcher).flush(task);
    }

    public final void setResult(Object obj) {
        Task task = this.task;
        synchronized (task.lock) {
            task.ensureNotComplete();
            task.completed = true;
            task.result = obj;
        }
        ((Dispatcher) task.dispatcher).flush(task);
    }

    /**
     * If the task is already completed, it is left unchanged and nothing is flushed, so a repeated
     * call does nothing.
     */
    public final void trySetException(Exception exc) {
        Task task = this.task;
        Preconditions.checkNotNull(exc, "Exception must not be null");
        synchronized (task.lock) {
            if (task.completed) {
                return;
            }
            task.completed = true;
            task.exception = exc;
        }
        ((Dispatcher) task.dispatcher).flush(task);
    }

    /**
     * Each source builds a new task with its own lock and dispatcher, and the completion methods
     * rely on both.
     */
    public CompletionSource() {
        Task newTask = new Task();
        newTask.lock = new Object();
        newTask.dispatcher = new Dispatcher(2);
        this.task = newTask;
    }
}
