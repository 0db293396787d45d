package com.cydelor.executors.threadpool;

/**
 * A large work task for a thread pool
 *
 * @param <T> The type of the return value of {@link BackgroundJob#doInBackground}
 */
public abstract class BackgroundJob<T> {
  /**
   * @see #getType()
   */
  private int type = 0;

  /**
   * @see #getDelay()
   */
  private long delay;

  /**
   * @see #getCallBack()
   */
  private TaskCallback<T> callBack;

  /**
   * @see #getPeriod()
   */
  private long period;

  /**
   * @see #getTag()
   */
  private String tag = "default";

  /**
   * Subclasses set the scheduling fields through the protected setters, usually from their
   * constructors.
   */
  protected BackgroundJob() {
  }

  /**
   * Do a work in a thread pool
   */
  public abstract T doInBackground() throws Exception;

  /**
   * Get the callback of the task which receives the running status
   *
   * @return CallBack the value been set by
   * {@link BackgroundJob#setCallBack(TaskCallback)} method.
   */
  public TaskCallback<T> getCallBack() {
    return callBack;
  }

  /**
   * Get delay time of the task start executing in mill seconds
   */
  public long getDelay() {
    return delay;
  }

  /**
   * if this task is a repeated task
   *
   * @return the period time in mill seconds that set by {@link BackgroundJob#setPeriod(long)}
   */
  public long getPeriod() {
    // A value above zero makes PeriodicTask reschedule after each success. Zero or less stops the
    // repeat.
    return period;
  }

  /**
   * Get the tag of the task, multiply tasks can have a tag
   *
   * @return the tag value that set by {@link BackgroundJob#setTag(String)}
   */
  public String getTag() {
    // cancelByTag matches on this value with equals(), so it should not be null.
    return tag;
  }

  /**
   * Get the type of the task that set by {@link BackgroundJob#setType(int)}
   */
  public int getType() {
    // The type decides which processor the pool uses to launch the job.
    return type;
  }

  /**
   * The task executing result callback
   *
   * @param callBack the callback of current task(Not null is recommend)
   */
  protected void setCallBack(TaskCallback<T> callBack) {
    // May be null. The DefaultTask subclasses always pass themselves.
    this.callBack = callBack;
  }

  /**
   * Call this method to make a task work in delayed mode
   *
   * @param delay the delay time in mill seconds
   */
  protected void setDelay(long delay) {
    this.delay = delay;
  }

  /**
   * Call this method to make a task work repeatedly
   *
   * @param period repeat period in mill seconds, set zero to stop the repeat
   */
  protected void setPeriod(long period) {
    this.period = period;
  }

  /**
   * Set the tag of a task, multiply tasks can have a same tag for task managing
   *
   * @param tag the tag of a task
   */
  protected void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Set the type of task which is a key information for task pool launching this task
   *
   * @param type the type of task
   */
  protected void setType(int type) {
    this.type = type;
  }

}
