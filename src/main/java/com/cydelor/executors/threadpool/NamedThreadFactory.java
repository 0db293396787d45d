/*
 * Creates threads named from a prefix, a per-factory thread counter and a process-wide pool
 * number. Each thread is non-daemon, gets the given priority and uses a silent uncaught-exception
 * handler.
 */
package com.cydelor.executors.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
  public static final int DEFAULT_PRIORITY = Thread.NORM_PRIORITY;
  /**
   * Shared by every factory, so each instance gets its own pool number, starting at 1.
   */
  private final static AtomicInteger POOL_COUNTER = new AtomicInteger(1);

  private final ThreadGroup group;
  private final AtomicInteger threadCounter = new AtomicInteger(1);
  private final String namePrefix;
  private final int poolId;
  private final int priority;

  public NamedThreadFactory(String namePrefix, int priority) {
    this.priority = priority;
    SecurityManager sMgr = System.getSecurityManager();
    // Uses the security manager's thread group when one is installed, and otherwise the group of
    // the creating thread.
    group = (sMgr != null) ? sMgr.getThreadGroup() : Thread.currentThread().getThreadGroup();
    poolId = POOL_COUNTER.getAndIncrement();
    this.namePrefix = namePrefix;
  }

  @Override
  public Thread newThread(Runnable r) {
    // For example, the second thread of the third factory built with prefix "io" is named
    // "io-2-poolNum-3".
    Thread t = new Thread(group, r,
            namePrefix + "-" + threadCounter.getAndIncrement() + "-poolNum-" + poolId);
    t.setDaemon(false);
    t.setUncaughtExceptionHandler(SilentExceptionHandler.INSTANCE);
    t.setPriority(priority);
    return t;
  }

}
