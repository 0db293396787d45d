/*
 * A base job that is its own callback, with constructors that fill in defaults: tag "default",
 * executor type 0, delay 0 and period 0.
 */
package com.cydelor.executors.threadpool.task;

import com.cydelor.executors.threadpool.TaskCallback;
import com.cydelor.executors.threadpool.BackgroundJob;

public class DefaultTask<T> extends BackgroundJob<T> implements TaskCallback<T> {

  protected DefaultTask() {
    this("default");
  }

  protected DefaultTask(int executorType) {
    this("default", executorType);
  }

  protected DefaultTask(String tag) {
    this(tag, 0);
  }

  protected DefaultTask(String tag, int executorType) {
    this(tag, executorType, 0);
  }

  protected DefaultTask(String tag, int executorType, long period) {
    this(tag, executorType, 0, period);
  }

  protected DefaultTask(String tag, int executorType, long delay, long period) {
    setTag(tag);
    setType(executorType);
    setDelay(delay);
    setPeriod(period);
    // getCallBack returns this object, so its own onSuccess, onFailed and onCanceled receive the
    // task status.
    setCallBack(this);
  }

  @Override
  public T doInBackground() throws Exception {
    // Every hook here throws NullPointerException, so a subclass has to override each hook that
    // gets called.
    throw null;
  }

  @Override
  public void onCanceled() {
    throw null;
  }

  @Override
  public void onFailed(Error error) {
    throw null;
  }

  @Override
  public void onSuccess(T baseResult) {
    throw null;
  }

}
