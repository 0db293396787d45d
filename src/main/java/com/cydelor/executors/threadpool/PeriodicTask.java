/*
 * Wraps a task so that each successful run schedules the next one on an Android handler after the
 * job's period. This repeats until the period is zero or the task is cancelled.
 */
package com.cydelor.executors.threadpool;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public final class PeriodicTask<T> extends Task<T> {
  Handler handler;
  private volatile long nextRunTime = 0;

  public PeriodicTask(Handler handler, Task<T> t) {
    super(t.job, t.tasks, t.callbackExecutor);
    this.handler = handler;
  }

  @Override
  public void cancel() {
    // Scheduled runs are messages whose what value is this object's hashCode, so removing those
    // messages drops any pending repeat.
    handler.removeMessages(this.hashCode());
    super.cancel();
  }

  public long getNextRunTime() {
    return nextRunTime;
  }

  public void setNextRunTime(long v) {
    nextRunTime = v;
  }

  @Override
  public long getPeriod() {
    return job.getPeriod();
  }

  @Override
  public void onSuccess(T baseResult) {
    callbackExecutor.execute(new ScheduledSuccessNotifier(this, baseResult));
    if (getPeriod() > 0) {
      // State and result are reset so the same object can run again. The next run is queued at the
      // current uptime plus the period: now 10000 and period 500 give 10500.
      state = State.INIT;
      result = null;
      Message msg = Message.obtain(handler, this.hashCode(), this);
      long now = SystemClock.uptimeMillis();
      setNextRunTime(now + getPeriod());
      handler.sendMessageAtTime(msg, getNextRunTime());
    } else {
      // With no period the job leaves the running map, so addTask will accept it again.
      tasks.remove(job);
    }
  }
}
