/*
 * Gathers display helpers, namely dp-to-pixel conversion and screen width and height, with two
 * task runners: a shared bounded thread pool for background work and a lazily created main-looper
 * Handler. runOnMainThread picks its path from TrackerSettings. When tracking is off it posts the
 * task as is. Otherwise it wraps the task in a TimedRunnable and records it in postedRunnables,
 * which the wrapper clears after running.
 */
package com.cydelor.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.helpers.CommonHelpers;

public class DimenUtils
{
  /**
   * Names pool threads with a suffix counted up from 1, so each thread it creates gets a distinct
   * name.
   */
  private static final ThreadFactory threadFactory = new ThreadFactory()
  {
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    public Thread newThread(Runnable runnable)
    {
      StringBuilder nameBuilder = CommonHelpers.newBuilderOf("lanrovo_sub_thread#");
      Thread t = new Thread(runnable, nameBuilder.append(threadCounter.getAndIncrement()).toString());
      return t;
    }
  };

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * Core size is the CPU count minus one, clamped to 2..4: 8 CPUs give 4 core threads and 17 at
   * most, while 2 CPUs give 2 and 5.
   */
  private static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
  private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static int QUEUE_CAPACITY = 512;
  /**
   * With this bounded queue the pool adds threads beyond the core only once 512 tasks are waiting;
   * when both the queue and the maximum thread count are full, execute throws
   * RejectedExecutionException.
   */
  private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue(QUEUE_CAPACITY);

  /**
   * Threads above the core size end after 1 second idle.
   */
  private static Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, workQueue, threadFactory);
  // Any thread posts into it and the main thread removes from it, so it is a concurrent map made
  // with the class (a first creation in runOnMainThread could race and drop one thread's map).
  static Map<Runnable, Runnable> postedRunnables = new ConcurrentHashMap<>();
  private static Handler mainHandler;

  public static int dpToPx(Context context, float dp)
  {
    float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds non-negative results to nearest: 10 dp at density 2.75
    // gives 27.5 + 0.5, so 28 px.
    return (int)(dp * scale + 0.5F);
  }

  /**
   * Synchronized so concurrent first calls share one Handler bound to the main looper.
   */
  public static synchronized Handler getMainHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  public static int getScreenHeight(Context context)
  {
    // A null context yields 0 instead of a display lookup.
    if (context == null) {
      return 0;
    }
    return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
  }

  public static int getScreenWidth(Context context)
  {
    if (context == null) {
      return 0;
    }
    return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
  }

  public static boolean runOnMainThread(Runnable runnable)
  {
    boolean result = false;
    if (TrackerSettings.isDisabled())
    {
      // Untracked path with no wrapper and no map entry; the boolean is the Handler's, false when
      // the looper is exiting.
      result = getMainHandler().postDelayed(runnable, 0L);
    }
    else {
      // The map is non-null by the time TimedRunnable.run uses it.
      if (postedRunnables == null) {
        postedRunnables = new ConcurrentHashMap();
      }

      TimedRunnable timedRunnable = new TimedRunnable(runnable);
      // Keyed by the caller's runnable: posting the same runnable again before it runs replaces
      // the entry, and the first wrapper to run removes it.
      postedRunnables.put(runnable, timedRunnable);
      result = getMainHandler().postDelayed(timedRunnable, 0L);
    }
    return result;
  }

  public static boolean runInBackground(Runnable runnable)
  {
    // Returns true whenever execute returns; a rejected task surfaces as an exception from execute
    // instead.
    executor.execute(runnable);
    return true;
  }
}
