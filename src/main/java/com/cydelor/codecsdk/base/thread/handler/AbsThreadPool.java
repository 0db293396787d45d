/*
 * Keeps HandlerQueue workers in a free map and an in-use map, both keyed by thread id. The
 * constructor starts six idle workers. acquire moves a free worker to in-use, or starts a new one
 * when none is free, so the pool can grow past its core size. release moves a worker back to free
 * and then quits idle workers until the total falls back to the core size. acquire and release are
 * synchronized on the pool, which guards both maps.
 */
package com.cydelor.codecsdk.base.thread.handler;

import com.cydelor.codecsdk.base.thread.ThreadHandle;
import com.cydelor.common.utils.LogUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbsThreadPool<T extends ThreadHandle> {

    private static final String TAG = "AbsThreadPool";

    // 线程池中核心线程的数量
    private volatile int coreSize = 6;

    // 维护一个全局线程数量对池
    private final Map<Integer, ThreadHandle> freeThreads = new HashMap<>();
    private final Map<Integer, ThreadHandle> inUseThreads = new HashMap<>();

    public AbsThreadPool() {
        coreSize = 6;
        LogUtils.d(TAG, "创建核心线程数量: " + coreSize);
        for (int i = 0; i < coreSize; i++) {
            HandlerQueue threadModule = new HandlerQueue("");
            freeThreads.put(threadModule.getThreadId(), threadModule);
            LogUtils.d(TAG, "初始化创建 tid: " + threadModule.getThreadId());
        }
    }

    /**
     * Called only from release, while its lock is held. Example: core 6 with 5 in use and 3 free
     * gives a total of 8, so min(3, 2) = 2 free workers are quit and removed, leaving 6.
     */
    private void trimFreeThreads() {
        int freeSize = freeThreads.size();
        int inUseSize = inUseThreads.size();
        int allSize = freeSize + inUseSize;
        int destroy = allSize - coreSize;
        if (freeSize > 0 && destroy > 0) {
            int threshold = Math.min(freeSize, destroy);
            LogUtils.d(TAG, "总线程数大于核心池数量,销毁空闲线程： " + threshold);
            int destroyCount = 0;
            Iterator<Map.Entry<Integer, ThreadHandle>> iterator = freeThreads.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, ThreadHandle> threadModuleEntry = iterator.next();
                LogUtils.d(TAG, "销毁空闲的线程 tid=： " + threadModuleEntry.getValue().getThreadId());
                ((HandlerQueue) threadModuleEntry.getValue()).quitSafely();
                destroyCount++;
                iterator.remove();
                if (destroyCount >= threshold) {
                    break;
                }
            }
        }
    }

    public synchronized T acquire(String name) {
        // A null name becomes the worker name "default".
        if (name == null) {
            name = "default";
        }

        T tThread;
        if (freeThreads.size() > 0) { // 空闲池中有线程，直接复用
            // Any free worker will do; the first key the HashMap iterator yields is taken, so
            // reuse order is unspecified.
            Integer key = freeThreads.keySet().iterator().next();
            LogUtils.d(TAG, "getThreadFromPool key: " + key);
            tThread = (T) freeThreads.remove(key);
            LogUtils.d(TAG, "getThreadFromPool module: " + tThread);
            tThread.setName(name);
            inUseThreads.put(key, tThread);
            LogUtils.d(TAG, "空闲池中有线程,直接复用 freeSize: " + freeThreads.size() + " inUseSize: " + inUseThreads.size() + " tid: " + tThread.getThreadId());
            return tThread;
        }

        // 自动创建一个线程
        HandlerQueue threadModule = new HandlerQueue(name);
        // The new worker ends up only in the in-use map, under its thread id.
        freeThreads.put(threadModule.getThreadId(), threadModule);
        freeThreads.remove(threadModule.getThreadId());
        inUseThreads.put(threadModule.getThreadId(), threadModule);
        LogUtils.d(TAG, "空闲池中没有线程,创建新的 freeSize: " + freeThreads.size() + " inUseSize: " + inUseThreads.size() + "tid: " + threadModule.getThreadId());
        tThread = (T) threadModule;
        return tThread;
    }

    public synchronized void release(T thread) {
        if (thread == null) {
            LogUtils.w(TAG, "returnToPool thread is null");
            return;
        }

        // The thread id is the lookup key; a worker not found in the in-use map, such as one
        // released twice, is ignored.
        int key = ((HandlerQueue) thread).getThreadId();
        LogUtils.d(TAG, "returnToPool tid: " + key);
        if (!inUseThreads.containsKey(key)) {
            LogUtils.w(TAG, "mInUseMap not contains key");
            return;
        }

        T threadModule = (T) inUseThreads.get(key);
        LogUtils.d(TAG, "returnToPool threadModule: " + threadModule);
        inUseThreads.remove(key);
        freeThreads.put(key, threadModule);
        LogUtils.d(TAG, "线程用完回到池子中 tid=： " + key + " free: " + freeThreads.size() + " use: " + inUseThreads.size());
        trimFreeThreads();
    }
}
