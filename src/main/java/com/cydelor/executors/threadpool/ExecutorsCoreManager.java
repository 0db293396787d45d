/*
 * Holds one task pool for the process and is the static entry point for submitting and cancelling
 * jobs. init must run first; until then submit and cancelByTag return without doing anything. init
 * registers four processors, creates the job queue and starts the queue worker thread before it
 * publishes the pool.
 */
package com.cydelor.executors.threadpool;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 任务管理器，提供针对不同类型的任务的不同调度器
 */
public class ExecutorsCoreManager {
  private static volatile TaskPool instance;
  private static volatile boolean initialized = false;

  /**
   * Cancel all tasks that has a same tag
   *
   * @param tag the tag value
   */
  public static void cancelByTag(String tag) {
    if (instance == null) {
      return;
    }
    // These are the live values of a ConcurrentHashMap, so tasks added or removed during the loop
    // cause no ConcurrentModificationException. Each task's tag is compared with equals.
    Collection<Task> tasks = ((DefaultTaskPool) instance).runningTasks.values();
    for (Task v : tasks) {
      if (v.getTag().equals(tag)) {
        v.cancel();
      }
    }
  }

  /**
   * Submit tasks
   *
   * @param tasks tasks
   */
  public static void submit(BackgroundJob... tasks) {
    if (instance == null) {
      return;
    }
    for (BackgroundJob task : tasks) {
      ((DefaultTaskPool) instance).addTask(task);
    }
  }

  /**
   * Initialize
   */
  public static void init() {
    if (!initialized) {
      DefaultTaskPool taskPool = new DefaultTaskPool();
      // Processors stay in this order in the list, and the fixed pool is named "fixedPro".
      taskPool.processors.add(new ProcessorDelegate(new CoreProcessor.CachedProcessor()));
      taskPool.processors.add(new ProcessorDelegate(new CoreProcessor.NamedProcessor("fixedPro")));
      taskPool.processors.add(new ProcessorDelegate(new CoreProcessor.ScheduleProcessor()));
      taskPool.processors.add(new ProcessorDelegate(new CoreProcessor.SingleProcessor()));
      taskPool.taskQueue = new LinkedBlockingQueue<BackgroundJob>();
      taskPool.workerThread = new Thread(new QueueWorker(taskPool), "ExecutorsCoreManagerTaskPoolThread");
      taskPool.workerThread.start();
      // The volatile write comes after the queue and worker thread exist, so once submit sees a
      // non-null instance, it also sees the queue.
      instance = taskPool;
      initialized = true;
    }
  }

}
