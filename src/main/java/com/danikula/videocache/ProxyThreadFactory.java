/*
 * Creates threads whose names carry a shared counter starting at 1, so successive threads are
 * named HttpProxyCacheServer#1, #2 and so on.
 */
package com.danikula.videocache;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ProxyThreadFactory implements ThreadFactory {

    /**
     * Atomic, so concurrent newThread calls still get distinct numbers.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    ProxyThreadFactory(HttpProxyCacheServer httpProxyCacheServer) {
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "HttpProxyCacheServer#" + threadCount.getAndIncrement());
    }

}
