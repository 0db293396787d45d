package com.cydelor.executors.threadpool.task;

/**
 * 有返回结果的任务类型
 *
 * @param <T> 此任务完成后返回结果的类型
 */
@SuppressWarnings("ALL")
public abstract class ReturningTask<T> extends DefaultTask<T> {

  /**
   * Uses tag "default" and executor type 2.
   */
  public ReturningTask() {
    this("default");
  }

  public ReturningTask(String tag) {
    super(tag, 2);
  }

  /**
   * 任务回调:成功<br>
   * 此方法在任务运行成功时执行
   *
   * @param result 此任务处理完成后之产生的处理结果
   */
  @Override
  public abstract void onSuccess(T result);

  /**
   * 任务回调:失败<br>
   * 此方法在任务运行失败时执行
   *
   * @param err 此任务处理过程中产生的异常
   */
  @Override
  public abstract void onFailed(Error err);

  /**
   * Cancelling is ignored unless a subclass overrides this.
   */
  @Override
  public void onCanceled() {
    // 任务取消回调,此方法在任务被取消时执行
  }

  /**
   * 此方法将在线程池的线程中运行
   *
   * @return 此任务运行结果
   * @throws Exception 产生的异常
   */
  public abstract T run() throws Exception;

  @Override
  public T doInBackground() throws Exception {
    // Delegates to run(), which runs on a pool thread.
    return run();
  }

}
