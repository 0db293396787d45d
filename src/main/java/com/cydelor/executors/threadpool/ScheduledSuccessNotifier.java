/*
 * Reports a periodic task's result through its job callback's onSuccess. Unlike SuccessNotifier,
 * it leaves task.job set.
 */
package com.cydelor.executors.threadpool;

public final class ScheduledSuccessNotifier implements Runnable {
    public final PeriodicTask task;
    public final Object result;

    public ScheduledSuccessNotifier(PeriodicTask task, Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        if (null != task.job.getCallBack()) {
            task.job.getCallBack().onSuccess(this.result);
        }
    }
}
