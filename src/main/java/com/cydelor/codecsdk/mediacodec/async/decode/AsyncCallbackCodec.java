/*
 * Wraps a pooled MediaCodec in callback mode: MediaCodec.Callback events for input and output
 * buffers go to the current listener, and output format changes are kept in outputFormat. A
 * HandlerQueue obtained as "decode-core-callback" carries two message kinds: -1000 runs a codec
 * lookup and -1001 starts the codec and then runs a posted task. On API 23 and up, prepare looks
 * up the codec on the calling thread and callbacks arrive on the queue's handler. Below that, the
 * lookup runs on the queue thread while the caller blocks on lock until configured is set. The
 * expected order is prepare, start, post, and finally release, which ends with recycle.
 */
package com.cydelor.codecsdk.mediacodec.async.decode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Message;

import androidx.annotation.NonNull;

import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.codecsdk.mediacodec.exception.MediaCodecConfigException;
import com.cydelor.common.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

class AsyncCallbackCodec extends BaseMediaCodec {
    /**
     * Monitor for the pre-M prepare handshake; the queue thread notifies on it after setting
     * configured.
     */
    private final byte[] lock = new byte[0];
    /**
     * Volatile so the caller's check sees the queue thread's write; reset to false before each
     * pre-M lookup.
     */
    private volatile boolean configured = false;

    private final CodecCallback callback;
    private final HandlerQueue handler;

    AsyncCallbackCodec(Context context) {
        super(context);
        callback = new CodecCallback();
        handler = HandlerQueueManager.getInstance().obtainQueue("decode-core-callback");
        // The listener holds only a weak reference, so the queue does not keep this codec alive.
        handler.setMessageListener(new WeakCallbackHandler(new WeakReference<>(this)));
    }

    @Override
    public void release() {
        // finishTaskDefault is called on the queue before recycle resets the codec and hands it
        // back to the pool.
        handler.finishTaskDefault();
        recycle();
    }

    @Override
    public void prepare(@NonNull MediaFormat format) throws IOException {
        inputFormat = format;
        format.getString(MediaFormat.KEY_MIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and up, the lookup runs on the caller's thread and an IOException propagates to
            // the caller.
            findCodec(format);
        } else {
            configured = false;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // An IOException here is only printed and configured is still set, so the
                    // caller wakes with codec not updated and must check isReady.
                    try {
                        findCodec(format);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The flag is set before notifying, so a caller that reaches its check later
                    // does not wait at all.
                    configured = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            };
            /**
             * 异步阻塞
             */
            Message message = Message.obtain();
            // -1000 tells WeakCallbackHandler to run this lookup runnable.
            message.what = -1000;
            message.obj = runnable;
            handler.sendMessage(message);
            // The flag is checked under the lock before waiting, so a lookup that already finished,
            // or finishes before the wait, does not leave this thread waiting forever.
            synchronized (lock) {
                if (!configured) {
                    /**
                     * Atomically releases this lock and waits until
                     * this thread is signalled or interrupted.
                     */
                    try {
                        // A timeout of 0 means wait without limit; an interrupt is swallowed and
                        // prepare returns even if the lookup has not finished.
                        lock.wait(0);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    @Override
    public void start() throws MediaCodecConfigException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and up, callbacks are delivered on the queue's handler thread; below that,
                // setCallback is called without a handler.
                codec.setCallback(callback, handler.getHandler());
            } else {
                codec.setCallback(callback);
            }
            // Defaults are written into inputFormat before configure reads it.
            applyDefaults();
            codec.configure(inputFormat, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            // A failure in setCallback, configure or start is rethrown with the original
            // exception's toString text.
            throw new MediaCodecConfigException(e.toString());
        }
    }

    @Override
    public void post(Runnable runnable) {
        Message message = Message.obtain();
        // -1001 makes the handler call codec.start() on the queue thread before it runs the task.
        message.what = -1001;
        message.obj = runnable;
        handler.sendMessage(message);
    }

    @Override
    public void stop() {

    }

    /**
     * Each callback reads listener at the moment it fires, so a listener set after start still
     * receives events.
     */
    private class CodecCallback extends MediaCodec.Callback {

        CodecCallback() {
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            if (listener == null) {
                return;
            }
            // Errors whose text contains this code are dropped; every other error is reported as
            // mediaCodecDequeue.
            if (!e.toString().contains("0xffffffed")) {
                listener.onError(DecoderErrors.mediaCodecDequeue);
            }
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            if (listener != null) {
                listener.onInputBufferAvailable(index);
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec,
                                            int index, @NonNull MediaCodec.BufferInfo info) {
            if (listener != null) {
                listener.onOutputBufferAvailable(index, info);
            }
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec,
                                          @NonNull MediaFormat format) {
            // Only the newest format is kept; the listener is not told about it.
            outputFormat = format;
            LogUtils.w("AsyncMediaCodecImplCB", new StringBuilder("async decode; format changed: ")
                    .append(format.toString())
                    .toString());
        }
    }

    private static final class WeakCallbackHandler implements HandlerQueue.MessageListener {
        WeakReference<AsyncCallbackCodec> codec;

        WeakCallbackHandler(WeakReference<AsyncCallbackCodec> reference) {
            this.codec = reference;
        }

        @Override
        public void onMessage(Message msg) {
            // Once the codec has been collected, messages are ignored.
            if (codec.get() == null) {
                return;
            }

            BaseMediaCodec adapter = codec.get();
            Objects.requireNonNull(adapter);
            if (msg.what == -1000) {
                Runnable runnable = (Runnable) msg.obj;
                if (runnable != null) {
                    runnable.run();
                }
            }

            // An exception from start or from the task is reported as mediaCodecDequeue if a
            // listener is set.
            if (msg.what == -1001) {
                try {
                    adapter.codec.start();
                    Runnable runnable = (Runnable) msg.obj;
                    if (runnable != null) {
                        runnable.run();
                    }
                } catch (Exception e) {
                    if (adapter.listener != null) {
                        adapter.listener.onError(DecoderErrors.mediaCodecDequeue);
                    }
                }
            }
        }
    }
}
