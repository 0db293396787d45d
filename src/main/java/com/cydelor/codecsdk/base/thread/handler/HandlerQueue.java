/*
 * Runs messages in order on one background HandlerThread and hands each to the current
 * MessageListener through QueueHandler. finishTask drops pending work, queues a finish marker and
 * blocks the caller for up to a timeout until the worker runs that marker. If the marker ran, the
 * queue goes back to the shared pool; otherwise its thread is quit. setMessageListener readies a
 * pooled queue for its next user.
 */
package com.cydelor.codecsdk.base.thread.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import com.cydelor.codecsdk.base.thread.ThreadHandle;
import com.cydelor.common.utils.LogUtils;

public final class HandlerQueue implements ThreadHandle {

    /**
     * 消息回调监听
     */
    public interface MessageListener {
        void onMessage(Message message);
    }

    MessageListener listener;
    volatile boolean recycled = false; // 是否被回收掉
    private volatile boolean finished = false; // 本次队列消息是否被处理完毕
    /**
     * Monitor shared by finishTask and FinishRunnable for the wait and notify handshake.
     */
    private final Object lock = new byte[1];
    private HandlerThread thread;
    private Handler handler;


    /**
     * 默认阻塞2秒的终止方法
     */
    public void finishTaskDefault() {
        this.finishTask(2000);
    }

    public void finishTaskWithTimeout(int timeout) {
        this.finishTask(timeout);
    }

    private void finishTask(int timeout) {
        // Dropping every pending message and callback first makes the finish marker the next thing
        // the worker runs after its current message.
        handler.removeCallbacksAndMessages(null);
        Message msg = Message.obtain();
        // QueueHandler treats what -2000 as a marker and runs obj as a Runnable instead of calling
        // the listener.
        msg.what = -2000;
        msg.obj = new FinishRunnable();
        handler.sendMessage(msg);

        //等待 - 这里会阻塞当前线程
        long start = System.currentTimeMillis();
        if (!finished) {
            //阻塞当前线程 - 不影响 handler 线程队列中的其他任务执行
            synchronized (lock) {
                try {
                    // Checking finished again inside the monitor covers a marker that ran between
                    // the first check and the wait; without it, the caller would sleep the full
                    // timeout.
                    if (!finished) {
                        lock.wait(timeout);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        //回收
        recycled = true;
        // With the listener cleared and recycled set, messages that still arrive no longer reach
        // the old listener.
        listener = null;

        //return to pool
        if (finished) {
            LogUtils.i("HandlerQueue", "return to pool");
            HandlerQueueManager.getInstance().releaseQueue(this);
            finished = false;
        } else { //还是退出掉
            thread.quitSafely();
            LogUtils.i("HandlerQueue", "not finished quit");
        }
        long costTime = System.currentTimeMillis() - start;
        LogUtils.i("HandlerQueue", "waitTaskFinish cost time: " + costTime);
    }


    public HandlerQueue() {
        this("");
    }

    public HandlerQueue(String name) {
        String tag = "HandlerQueue-";
        // 给HandlerThread加上name
        tag = !TextUtils.isEmpty(tag) ? "HandlerQueue-" + name + "-" : "HandlerQueue-";

        // The hash code keeps names distinct for queues with the same name. start must come before
        // getLooper, which waits until the thread's looper exists.
        this.thread = new WorkerThread(this, tag + this.hashCode());
        this.thread.setPriority(8);

        // start
        this.thread.start();

        // post message to thread
        this.handler = new QueueHandler(this, this.thread.getLooper());
    }

    @Override
    public int getThreadId() {
        return this.thread != null ? this.thread.getThreadId() : 0;
    }

    @Override
    public void setName(String name) {
        if (this.thread != null) {
            this.thread.setName(name);
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * 让threadMessage quit
     */
    public void quitAndJoin() {
        // quitSafely lets messages that are already due run before the looper stops, then join
        // waits for the thread to end.
        if (this.thread != null) {
            LogUtils.d("HandlerQueue", "loop message queue quitSafely");
            this.thread.quitSafely();
        }
        if (this.thread != null && this.thread.isAlive()) {
            try {
                LogUtils.d("HandlerQueue", "thread join");
                this.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void quitSafely() {
        this.thread.quitSafely();
    }

    public void removeMessages(int what) {
        this.handler.removeMessages(what);
    }

    public void sendEmptyMessage(int what) {
        this.handler.sendEmptyMessage(what);
    }

    public void sendMessage(Message msg) {
        this.handler.sendMessage(msg);
    }

    // 设置消息listener
    public void setMessageListener(HandlerQueue.MessageListener listener) {
        this.recycled = false;
        this.listener = listener;
    }

    /**
     * 终止的任务
     */
    private class FinishRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on the worker thread. finished is set inside the monitor, so the waiting caller
            // reads it after it wakes and reacquires the lock.
            synchronized (lock) {
                //回调 finish
                lock.notifyAll();
                finished = true; // 终止的任务执行了
                LogUtils.i("HandlerQueue", "FinishRunnable notifyAll");
            }
        }
    }
}
