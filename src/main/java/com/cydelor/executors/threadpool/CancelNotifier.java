/*
 * Runs on a task's callback executor to report cancellation: it calls the job callback's
 * onCanceled when one is set, logs, then clears task.job so later notifiers for that task find no
 * job.
 */
package com.cydelor.executors.threadpool;

public final class CancelNotifier implements Runnable {
    public final Task task;

    public CancelNotifier(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Task task = this.task;
        BackgroundJob job = task.job;
        if (job != null && job.getCallBack() != null) {
            task.job.getCallBack().onCanceled();
        }
        task.log(new StringBuilder("task@").append(task.job).append(" cancel end ").append(task.state).toString());
        task.job = null;
    }
}
