/*
 * Runs one background thread that executes posted Runnables one at a time in FIFO order, making
 * the shared EGL context current before each. start spawns the thread, creates the EglCore and
 * queues an offscreen-surface setup task; stop queues the EGL release, raises the stop flag and
 * joins. The loop exits only once the queue is empty and stop was requested, so every task posted
 * before stop runs first. eglCore is package-visible so tasks in this package can build surfaces
 * on it and release it.
 */
package com.cydelor.opengllib.render;

import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.egl.EglCore;

import java.util.ArrayList;

public final class GlRenderThread implements Runnable {
    private static final String TAG = "SGLThread-Encode";
    private final Object queueLock = new Object();
    private final Object renderLock = new Object();
    private final ArrayList<Runnable> taskQueue = new ArrayList<>();
    EglCore eglCore;
    private Thread thread;
    private volatile boolean stopRequested;

    /**
     * Polls instead of waiting: when the queue looks empty it sleeps 10 ms, then rechecks under
     * queueLock. Tasks run while queueLock is held, so a task posting from this thread re-enters
     * the lock, while other threads calling post block until the running task finishes.
     */
    private void runLoop() {
        while (true) {
            if (this.taskQueue.isEmpty()) {
                try {
                    Thread.sleep(10L);
                } catch (Throwable t) {
                    LogUtils.e(TAG, t.toString());
                }
            }

            synchronized (this.queueLock) {
                if (this.taskQueue.isEmpty()) {
                    // Stop takes effect only on a drained queue, so the release task queued by
                    // stop still runs before the thread returns.
                    if (this.stopRequested) {
                        return;
                    }
                    continue;
                }

                // Repeated before every task, so each task can rely on the context being current
                // on this thread; a failure is only logged and the task still runs.
                if (this.eglCore != null) {
                    boolean success = this.eglCore.makeCurrent();
                    if (!success) {
                        LogUtils.e(TAG, "eglMakeCurrent ERROR");
                    }
                }

                // remove(0) takes the oldest task, which gives posting order.
                Runnable task = taskQueue.remove(0);
                LogUtils.i(TAG, "event left count: " + this.taskQueue.size());
                if (task != null) {
                    LogUtils.e(TAG, "event run");
                    task.run();
                }
            }
        }
    }

    /**
     * Must be called from a thread other than the render thread, because joining the current
     * thread waits on itself.
     */
    public void stop() {
        notifyRender();
        if (this.eglCore != null) {
            post(new EglReleaseTask(this));
        }

        synchronized (renderLock) {
            renderLock.notify();
        }

        // Set only after the release task is queued, so the loop cannot see an empty queue with
        // the flag set before that task has run.
        stopRequested = true;
        try {
            if (thread != null && thread.isAlive()) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reset after join so the same object can be started again with start.
        stopRequested = false;
        thread = null;
        LogUtils.d(TAG, "BlockedQueue finish join");
    }

    public void makeCurrent() {
        if (this.eglCore != null) {
            this.eglCore.makeCurrent();
        }
    }

    public void notifyRender() {
        LogUtils.d(TAG, "glRender thread is notify");
        synchronized (renderLock) {
            renderLock.notify();
        }
    }

    /**
     * The EGL core is assigned before the first post, and since post and the loop both lock
     * queueLock, the loop sees eglCore set when it takes that task. The null surface sends
     * SurfaceSetter down its offscreen path.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
        this.eglCore = EglCore.create(2);
        post(new SurfaceSetter(this, null));
    }

    /**
     * Null tasks are logged and dropped; others are appended and run on the render thread in
     * posting order.
     */
    public void post(Runnable runnable) {
        if (runnable == null) {
            LogUtils.e(TAG, "runnable event is null");
            return;
        }
        synchronized (queueLock) {
            this.taskQueue.add(runnable);
            LogUtils.e(TAG, "add a runnable event");
        }
    }

    @Override
    public void run() {
        try {
            runLoop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
