/*
 * Adapts a run method with no result to the job contract, and ignores failure and cancellation by
 * default.
 */
package com.cydelor.executors.threadpool.task;

/**
 * 无返回结果的任务
 */
@SuppressWarnings("ALL")
public abstract class VoidTask extends DefaultTask<Void> {

  public VoidTask(String tag, int executorType) {
    super(tag, executorType);
  }

  /**
   * 任务回调:失败<br>
   *
   * @param err 此任务处理过程中产生的异常
   */
  @Override
  public void onFailed(Error err) {

  }

  @Override
  public void onCanceled() {

  }

  /**
   * 此方法将在线程池的线程中运行
   *
   * @throws Exception 产生的异常
   */
  public abstract void run() throws Exception;

  @Override
  public Void doInBackground() throws Exception {
    // Returns null after run completes, so onSuccess receives null as its result.
    run();
    return null;
  }

}
