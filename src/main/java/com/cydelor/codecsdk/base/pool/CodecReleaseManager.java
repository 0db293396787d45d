/*
 * Stops and releases MediaCodec instances asynchronously. CodecPool calls enqueueRelease, which
 * counts the request and posts a message to a HandlerQueue. The queue's listener, HandlerCallback,
 * forwards each message through a weak reference to processMessage, which tears the codec down and
 * lowers the pending count. A second message kind carries a Runnable, which is run on receipt.
 */
package com.cydelor.codecsdk.base.pool;

import android.media.MediaCodec;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.common.utils.LogUtils;

class CodecReleaseManager {
    private static final String TAG = "CodecReleaseManager";
    private static final int MESSAGE_RELEASE_CODEC = 10;
    private static final int MESSAGE_EXCEPTION = 20;

    private static CodecReleaseManager instance;
    private final Object lock = new byte[1];
    private HandlerQueue handler;

    /**
     * Codecs enqueued but not yet processed; the value only feeds log output.
     */
    private volatile AtomicInteger pendingCount = new AtomicInteger();

    private CodecReleaseManager() {
        handler = new HandlerQueue("");
        HandlerCallback handlerCallback = new HandlerCallback(new WeakReference<>(this));
        handler.setMessageListener(handlerCallback);
    }

    static CodecReleaseManager getInstance() {
        if (instance == null) {
            synchronized (CodecReleaseManager.class) {
               if (instance == null) {
                   instance = new CodecReleaseManager();
               }
            }
        }
        return instance;
    }

    void enqueueRelease(PooledCodec codec) {
        LogUtils.i(TAG, "addReleaseCodec: " + codec);
        pendingCount.getAndIncrement();
        Message message = new Message();
        message.obj = codec;
        message.what = MESSAGE_RELEASE_CODEC;
        this.handler.sendMessage(message);
    }

    /**
     * Stop and release sit in separate try blocks so that a failing stop, for example on a codec
     * that was never configured, still lets release run. The count is decremented only while above
     * zero, so it cannot drop below zero here.
     */
    public void processMessage(Message msg) {
        if (msg.what == MESSAGE_RELEASE_CODEC) {
            PooledCodec pooledCodec = (PooledCodec) msg.obj;
            LogUtils.i(TAG, "onHandlerQueueMessageReceived: " + pooledCodec);
            if (pooledCodec != null) {
                MediaCodec codec = pooledCodec.getCodec();
                try {
                    codec.stop();
                } catch (Throwable e) {
                    LogUtils.d(TAG, "releaseMediaCodec stop exception: " + e.toString());
                }
                try {
                    codec.release();
                } catch (Throwable e) {
                    LogUtils.d(TAG, "releaseMediaCodec release exception: " + e.toString());
                }
                if (pendingCount.get() > 0) {
                    LogUtils.i(TAG, "codec release queue size: " + pendingCount.decrementAndGet());
                }
            }
        } else if (msg.what == MESSAGE_EXCEPTION) {
            Runnable runnable = (Runnable) msg.obj;
            runnable.run();
        }
    }

    private static final class HandlerCallback implements HandlerQueue.MessageListener {
        WeakReference<CodecReleaseManager> releaseManagerRef;

        public HandlerCallback(WeakReference<CodecReleaseManager> releaseManager) {
            this.releaseManagerRef = releaseManager;
        }

        /**
         * Messages are dropped once the referenced manager has been cleared, since only a weak
         * reference is held.
         */
        @Override
        public void onMessage(Message message) {
            if (this.releaseManagerRef.get() != null) {
                this.releaseManagerRef.get().processMessage(message);
            }
        }
    }

}
