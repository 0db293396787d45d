/*
 * Delivers a task's failure on its callback executor: the error goes to the job callback's
 * onFailed when one is set, then task.job is cleared.
 */
package com.cydelor.executors.threadpool;

public final class FailureNotifier implements Runnable {
    public final Task task;
    public final Error error;

    public FailureNotifier(Task task, Error error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        Task task = this.task;
        BackgroundJob job = task.job;
        if (job != null && job.getCallBack() != null) {
            task.job.getCallBack().onFailed(this.error);
        }
        task.job = null;
    }
}
