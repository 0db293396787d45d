package com.cydelor.executors.threadpool;

/**
 * 任务状态回调
 *
 * @param <T> The type of result
 */
public interface TaskCallback<T> {
  /**
   * 当任务处理成功时回调
   *
   * @param baseResult 任务返回结果
   */
  void onSuccess(T baseResult);

  /**
   * 当任务处理失败时回调
   *
   * @param error 异常信息
   */
  void onFailed(Error error);

  /**
   * 当一个任务被取消时回调
   */
  void onCanceled();

}
