/*
 * Dispatches each message on the queue's worker thread. Finish markers run directly; any other
 * message goes to the listener unless the queue is recycled or has no listener.
 */
package com.cydelor.codecsdk.base.thread.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class QueueHandler extends Handler {

    final HandlerQueue queue;

    QueueHandler(HandlerQueue queue, Looper looper) {
        super(looper);
        this.queue = queue;
    }

    @Override
    public void handleMessage(Message msg) {
        if (null == msg) {
            // 虚假空消息
            return;
        }
        if (msg.what == -2000) {
            // A -2000 message must carry a Runnable in obj.
            Runnable runnable = (Runnable) msg.obj;
            runnable.run();
            return;
        }
        if (this.queue.listener != null && !this.queue.recycled) {
            queue.listener.onMessage(msg);
        }
    }
}
