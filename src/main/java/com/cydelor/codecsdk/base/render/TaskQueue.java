package com.cydelor.codecsdk.base.render;

/**
 * A thread that runs posted work in order, such as the render thread that owns a decoder's GL
 * objects.
 */
public interface TaskQueue {
    /**
     * Runnables run one at a time, in the order they were posted.
     */
    void post(Runnable runnable);
}
