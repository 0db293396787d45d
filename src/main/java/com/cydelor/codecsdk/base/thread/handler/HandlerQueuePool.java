package com.cydelor.codecsdk.base.thread.handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool used by HandlerQueueManager; all thread logic is in AbsThreadPool.
 */
class HandlerQueuePool extends AbsThreadPool<HandlerQueue> {

    private static final AtomicInteger mAthticInt = new AtomicInteger();

    public HandlerQueuePool() {
    }
}
