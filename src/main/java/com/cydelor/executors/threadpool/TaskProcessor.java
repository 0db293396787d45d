package com.cydelor.executors.threadpool;

/**
 * 任务处理器
 */
interface TaskProcessor {
  /**
   * Runs the job on this processor's executor; false when it cannot.
   */
  boolean launch(BackgroundJob job);

  /**
   * Says whether this processor takes the given job.
   */
  boolean handles(BackgroundJob job);
}
