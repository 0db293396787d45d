/*
 * Runs a task posted through DimenUtils.runOnMainThread, then drops its entry from postedRunnables
 * and logs a debug line when the run took over 50 ms.
 */
package com.cydelor.common.utils;

import app.helpers.CommonHelpers;

final class TimedRunnable
  implements Runnable
{
  final Runnable task;

  TimedRunnable(Runnable target)
  {
    task = target;
  }

  public void run()
  {
    long start = System.currentTimeMillis();
    task.run();
    // If the task throws, this removal and the timing are skipped.
    DimenUtils.postedRunnables.remove(task);
    long elapsed = System.currentTimeMillis() - start;
    // Report main-thread tasks that take longer than 50 ms
    if (elapsed > 50L)
    {
      LogUtils.d("耗时", CommonHelpers.concatWithLong("主线程任务耗时:", elapsed, "  in ").append(task).toString());
    }
  }
}
