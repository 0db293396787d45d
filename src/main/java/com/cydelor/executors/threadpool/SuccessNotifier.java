/*
 * Delivers a finished task's result on the callback executor by calling the job callback's
 * onSuccess when one is present. It then clears task.job so the task no longer holds its job.
 */
package com.cydelor.executors.threadpool;

public final class SuccessNotifier implements Runnable {
    public final Task task;
    public final Object result;

    public SuccessNotifier(Task task, Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        Task task = this.task;
        BackgroundJob job = task.job;
        if (job != null && job.getCallBack() != null) {
            // noinspection unchecked
            task.job.getCallBack().onSuccess(this.result);
        }
        task.job = null;
    }
}
