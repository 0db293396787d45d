/*
 * Single process-wide entry to one HandlerQueuePool, created lazily with double-checked locking.
 * obtainQueue and releaseQueue forward to the pool's acquire and release.
 */
package com.cydelor.codecsdk.base.thread.handler;

public class HandlerQueueManager {
    private static HandlerQueueManager instance;

    private final HandlerQueuePool pool = new HandlerQueuePool();

    private HandlerQueueManager() {

    }

    public static HandlerQueueManager getInstance() {
        if (instance == null) { //判断2次
            synchronized (HandlerQueueManager.class) {
                if (instance == null) {
                    instance = new HandlerQueueManager();
                }
            }
        }
        return instance;
    }

    public HandlerQueue obtainQueue(String tag) {
        return pool.acquire(tag);
    }

    public void releaseQueue(HandlerQueue queue) {
        pool.release(queue);
    }
}
