/*
 * Wraps a BackgroundJob so it can run on a pool thread and report through a callback executor,
 * which defaults to posting on the main looper. Constructing a Task registers it in the shared
 * tasks map under its job. run drives state from INIT to RUNNING and on to COMPLETE, EXCEPTION or
 * CANCEL, while cancel can set CANCEL from another thread and interrupt the runner. Success,
 * failure and cancellation each post a notifier, and most getters and setters forward to the
 * wrapped job.
 */
package com.cydelor.executors.threadpool;

import static com.cydelor.executors.threadpool.State.CANCEL;
import static com.cydelor.executors.threadpool.State.COMPLETE;
import static com.cydelor.executors.threadpool.State.EXCEPTION;
import static com.cydelor.executors.threadpool.State.INIT;
import static com.cydelor.executors.threadpool.State.RUNNING;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.Executor;

//job任务执行实现
class Task<T> extends BackgroundJob<T> implements Runnable, TaskCallback<T> {
    protected Executor callbackExecutor;
    protected volatile State state = INIT;
    protected BackgroundJob<T> job;
    /**
     * Map shared with whoever created the task; the constructor adds this task under its job, and
     * success, failure and cancel remove it.
     */
    protected Map<BackgroundJob, Task> tasks;
    protected volatile T result = null;
    /**
     * Set by run so that cancel can interrupt the thread doing the work.
     */
    protected Thread runner = null;

    public Task(BackgroundJob<T> job, Map<BackgroundJob, Task> tasks, Executor executor) {
        this.job = job;
        this.tasks = tasks;
        this.tasks.put(job, this);

        // Without an executor, callbacks are posted to a Handler on the main looper.
        if (null == executor) {
            callbackExecutor = new Executor() {
                private Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };

            return;
        }

        callbackExecutor = executor;
    }

    //执行任务
    private boolean executeJob() {
        try {
            // A non-null result is kept and reused on later runs instead of calling the job again.
            // A null result is not kept, so the job is redone each run.
            result = (null == result) ? this.doInBackground() : result;
            log(new StringBuilder("task@").append(job).append(" schedule over ")
                    .append(state).toString());

            // CANCEL to CANCEL serves as a plain test: if cancel arrived while the job ran, the
            // cancel notifier is posted and true tells run to stop before reporting success.
            if (compareAndSetState(CANCEL, CANCEL)) {
                this.onCanceled();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(new StringBuilder("task@").append(job).append(" Exception ")
                    .append(state).toString());

            if (compareAndSetState(CANCEL, CANCEL)) {
                this.onCanceled();
                return true;
            } else if (compareAndSetState(RUNNING, EXCEPTION)) {
                // Only a RUNNING task becomes EXCEPTION and fails. Returning false then makes
                // run's RUNNING-to-COMPLETE step fail, so no success follows a failure.
                this.onFailed(new Error(e.toString()));
            }
        }

        return false;
    }

    public void cancel() {
        State next = State.CANCEL;
        State pre = this.state;
        this.state = next;

        log(new StringBuilder("task@").append(job).append(" cancel start ").append(pre).toString());

        if (null != tasks) {
            if (null != job) {
                tasks.remove(job);
            }
        }

        // If the task has not started its work (queued, or a thread attached), the cancel
        // callback fires here, since run() will then skip it. Otherwise the runner is interrupted.
        if (pre == INIT) {
            // onCanceled only posts a CancelNotifier, so the callback itself runs later on the
            // callback executor.
            this.onCanceled();
        } else if (null != this.runner) {
            this.runner.interrupt();
            this.runner = null;
        }
    }

    /**
     * Sets state to set only when it currently equals expect, and reports whether it did.
     */
    protected boolean compareAndSetState(State expect, State set) {
        if (this.state == expect) {
            this.state = set;
            return true;
        }
        return false;
    }

    protected void log(String string) {
        String tag = Thread.currentThread().getName();

        tag = getTag();
    }

    @Override
    public T doInBackground() throws Exception {
        return this.job.doInBackground();
    }

    @Override
    public TaskCallback<T> getCallBack() {
        return this.job.getCallBack();
    }

    private volatile boolean delayPending = true;

    // the job's delay applies only to the first call
    @Override
    public long getDelay() {
        // For example, a job delay of 500 returns 500 on the first call and 0 on every later one.
        if (delayPending) {
            delayPending = false;
            return job.getDelay();
        }
        return 0;
    }


    @Override
    public long getPeriod() {
        return job.getPeriod();
    }

    @Override
    public String getTag() {
        // Returns an empty tag once the job reference is null.
        return (null == job) ? "" : job.getTag();
    }

    @Override
    public int getType() {
        return job.getType();
    }

    //取消任务
    @Override
    public void onCanceled() {
        callbackExecutor.execute(new CancelNotifier(this));
    }

    //任务执行失败
    @Override
    public void onFailed(Error error) {
        this.tasks.remove(job);

        this.callbackExecutor.execute(new FailureNotifier(this, error));
    }


    @Override
    public void onSuccess(T result) {
        // job is null after a notifier has already run for this task, hence the check before
        // removing.
        if (null != job) {
            this.tasks.remove(job);
        }

        this.callbackExecutor.execute(new SuccessNotifier(this, result));
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        try {
            // A task already RUNNING is being run again: it executes the job, reusing any cached
            // result, and then falls through to the completion step.
            if (state == State.RUNNING) {
                this.log(new StringBuilder("task@").append(job).append(" resume end").toString());
                if (this.executeJob()) {
                    return;
                }
            }

            // A fresh task moves from INIT to RUNNING. A cancelled task fails both this check and
            // the next, so run does nothing and the notifier posted by cancel stands.
            if (this.compareAndSetState(INIT, RUNNING) && this.executeJob()) {
                return;
            }

            // Reached when executeJob returned false. After an exception the state is EXCEPTION,
            // so this check fails and no success is reported.
            if (this.compareAndSetState(RUNNING, COMPLETE)) {
                this.onSuccess(result);
            }
        } finally {
            if (this.state == State.PAUSE) {
                this.log(new StringBuilder("task@").append(job).append(" pause end ").toString());
            }
            this.log(new StringBuilder("task@").append(job).append(" thread over ").toString());
        }
    }

    @Override
    public void setCallBack(TaskCallback<T> callback) {
        this.job.setCallBack(callback);
    }

    @Override
    public void setDelay(long delay) {
        this.job.setDelay(delay);
    }

    @Override
    public void setPeriod(long period) {
        this.job.setPeriod(period);
    }

    @Override
    public void setTag(String tag) {
        this.job.setTag(tag);
    }

    @Override
    public void setType(int type) {
        this.job.setType(type);
    }

}
