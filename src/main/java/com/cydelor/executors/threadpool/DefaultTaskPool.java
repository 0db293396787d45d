/*
 * Queues background jobs for a single worker thread and wraps plain jobs so their callbacks run on
 * the Android main thread.
 */
package com.cydelor.executors.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class DefaultTaskPool implements TaskPool {
  /**
   * Posts each callback to a handler bound to the main looper, so callbacks run on the UI thread
   * in the order they were posted.
   */
  private static final Executor MAIN_EXECUTOR = new Executor() {
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable runnable) {
      handler.post(runnable);
    }
  };
  List<TaskProcessor> processors = new ArrayList<>();
  LinkedBlockingQueue<BackgroundJob> taskQueue = null;
  Thread workerThread = null;
  Map<BackgroundJob, Task> runningTasks = new ConcurrentHashMap<>();

  public void addTask(BackgroundJob task) {
    // The check uses the job itself as the key, so a job already in the running map is ignored.
    // taskQueue must be set, which ExecutorsCoreManager.init does, before this is called.
    if (!runningTasks.containsKey(task)) {
      Task t = task instanceof Task ? (Task) task : new Task(task, runningTasks, MAIN_EXECUTOR);
      taskQueue.offer(t);
    }
  }

}
