package com.cydelor.executors.threadpool;

/**
 * 任务处理器
 */
interface TaskProcessor {
  /**
   * Says whether this processor takes the given job. The parameter name stands as written.
   */
  boolean accepts(BackgroundJob BaseTask);

  boolean rejects(BackgroundJob BaseTask);
}
