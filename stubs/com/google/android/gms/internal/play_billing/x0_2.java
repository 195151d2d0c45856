// Stand-in: R8's merged Runnable lambdas (androidx ActivityRecreator, gms tasks listener dispatch) under R8's name.
package com.google.android.gms.internal.play_billing;

import android.app.Application;

import app.telemetry.DispatchingTask;
import app.vpn.Task;

import java.util.Objects;

import recreate.RecreationCallbacks;

import tasks.CompletionListener;
import tasks.FailureListener;
import tasks.ListenerWrapper;

public final class x0_2 implements Runnable {
    private final Object first;
    private final Object second;
    private final int kind;

    public x0_2(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    public x0_2(Object first, Object second, int kind, boolean unused) {
        this(first, kind, second);
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                // ActivityRecreator: tell the callbacks which activity token is being recreated.
                ((RecreationCallbacks) first).currentlyRecreatingToken = second;
                return;
            case 9:
                // ActivityRecreator: the recreation is over, so the callbacks come off.
                ((Application) first).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) second);
                return;
            case 14: {
                ListenerWrapper wrapper = (ListenerWrapper) first;
                synchronized (wrapper.lock) {
                    if (wrapper.listener != null) {
                        ((CompletionListener) wrapper.listener).onComplete((Task) second);
                    }
                }
                return;
            }
            case 15: {
                ListenerWrapper wrapper = (ListenerWrapper) first;
                Task task = (Task) second;
                Exception exception;
                synchronized (task.lock) {
                    exception = (Exception) task.exception;
                }
                synchronized (wrapper.lock) {
                    if (wrapper.listener != null) {
                        ((FailureListener) wrapper.listener).onFailure(Objects.requireNonNull(exception));
                    }
                }
                return;
            }
            default: {
                // Kind 16: a success listener gets the task's result.
                ListenerWrapper wrapper = (ListenerWrapper) first;
                Task task = (Task) second;
                Object result;
                synchronized (task.lock) {
                    result = task.result;
                }
                synchronized (wrapper.lock) {
                    if (wrapper.listener != null) {
                        ((DispatchingTask) wrapper.listener).accept(result);
                    }
                }
            }
        }
    }
}
