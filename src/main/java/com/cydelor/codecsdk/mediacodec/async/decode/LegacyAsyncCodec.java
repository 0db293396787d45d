/*
 * Drives a pooled MediaCodec in synchronous mode from two handler-queue threads that poll for
 * buffers and pass them to the listener. start configures and starts the codec, then sends -2000
 * to the input queue and -3000 to the output queue. Each message enters a loop in pumpBuffers that
 * dequeues with a 1000 µs timeout until its stop flag is set. stop sets both flags, and post runs
 * its task at once on the caller's thread.
 */
package com.cydelor.codecsdk.mediacodec.async.decode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;

import androidx.annotation.NonNull;

import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.codecsdk.mediacodec.exception.MediaCodecConfigException;
import com.cydelor.common.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

@Deprecated
class LegacyAsyncCodec extends BaseMediaCodec {
    /**
     * Written by stop and read by the polling loops on the queue threads; once a flag is true, its
     * loop exits after the current iteration.
     */
    private volatile boolean inputStopped = false;
    private volatile boolean outputStopped = false;

    private final HandlerQueue inputQueue, outputQueue;

    LegacyAsyncCodec(Context context) {
        super(context);
        inputQueue = HandlerQueueManager.getInstance().obtainQueue("decode-core-inputBuffer");
        WeakMessageCallback target = new WeakMessageCallback(new WeakReference<>(this));
        inputQueue.setMessageListener(target);

        outputQueue = HandlerQueueManager.getInstance().obtainQueue("decode-core-outputBuffer");
        target = new WeakMessageCallback(new WeakReference<>(this));
        outputQueue.setMessageListener(target);
    }

    /**
     * Which loop runs depends on msg.what, and the call blocks its queue thread until the matching
     * flag is set.
     */
    static void pumpBuffers(LegacyAsyncCodec adapter, Message msg) {
        Objects.requireNonNull(adapter);

        if (msg.what == -2000) {
            while (!adapter.inputStopped) {
                try {
                    boolean sampleArrived = false;     // a sample arrived?
                    // The timeout is in microseconds; a negative index means no input buffer was
                    // free within 1 ms.
                    int inputBufferIndex = adapter.codec.dequeueInputBuffer(1000L);
                    if (inputBufferIndex >= 0) {
                        sampleArrived = true;
                    }
                    LogUtils.d("AsyncMediaCodecImpl", "inputBufferIndex: " + inputBufferIndex);

                    if (sampleArrived) {
                        if (adapter.listener != null) {
                            adapter.listener.onInputBufferAvailable(inputBufferIndex);
                        }
                    } else {
                        // After an empty poll the loop pauses 5 ms, so an idle round takes about 1
                        // ms of waiting plus 5 ms of sleep.
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    // Exceptions, including ones thrown by the listener, are logged, and polling
                    // resumes after a pause until stop.
                    LogUtils.e("AsyncMediaCodecImpl", e.toString());
                    app.helpers.AppHelpers.sleep(5L);
                }
            }
        }

        if (msg.what == -3000) {
            while (!adapter.outputStopped) {
                try {
                    boolean sampleArrived = false;      // a sample arrived?
                    // A new BufferInfo is made for each dequeue, so the info passed to the
                    // listener is not overwritten by the next poll.
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int outputBufferIndex = adapter.codec.dequeueOutputBuffer(info, 1000L);
                    // The three status codes are not buffers; any other value is treated as a
                    // buffer index and passed to the listener.
                    if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        LogUtils.i("AsyncMediaCodecImpl", "no output from decoder available");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        LogUtils.i("AsyncMediaCodecImpl", "decoder output buffers changed");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The new format is read from the codec when signalled and kept in
                        // outputFormat.
                        adapter.outputFormat = adapter.codec.getOutputFormat();
                        LogUtils.i("AsyncMediaCodecImpl", "decoder output format changed: " + adapter.outputFormat);
                    } else {
                        sampleArrived = true;
                    }
                    LogUtils.d("AsyncMediaCodecImpl", "outputBufferIndex: " + outputBufferIndex);

                    if (sampleArrived) {
                        if (adapter.listener != null) {
                            adapter.listener.onOutputBufferAvailable(outputBufferIndex, info);
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    LogUtils.e("AsyncMediaCodecImpl", e.toString());
                    app.helpers.AppHelpers.sleep(5L);
                }
            }
        }
    }

    @Override
    public void release() {
        recycle();
    }

    @Override
    public void prepare(@NonNull MediaFormat format) throws IOException {
        inputFormat = format;
        format.getString(MediaFormat.KEY_MIME);
        findCodec(inputFormat);
    }

    @Override
    public void start() throws MediaCodecConfigException {
        try {
            applyDefaults();
            codec.configure(inputFormat, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            throw new MediaCodecConfigException(e.toString());
        }
        // The loops are started only after configure and start succeed; on failure the exception
        // is thrown before these messages are sent.
        inputQueue.sendEmptyMessage(-2000);
        outputQueue.sendEmptyMessage(-3000);
    }

    @Override
    public void post(Runnable runnable) {
        // The task runs at once on the caller's thread.
        runnable.run();
    }

    @Override
    public void stop() {
        // Both loops see their flag at the end of the current iteration and return.
        inputStopped = true;
        outputStopped = true;
        inputQueue.finishTaskDefault();
    }

    /**
     * One instance is made for each queue, each with its own weak reference; once the codec has
     * been collected, messages are ignored.
     */
    private static final class WeakMessageCallback implements HandlerQueue.MessageListener {
        WeakReference<LegacyAsyncCodec> ref;

        public WeakMessageCallback(WeakReference<LegacyAsyncCodec> ref) {
            this.ref = ref;
        }

        @Override
        public void onMessage(Message message) {
            if (ref.get() == null) {
                return;
            }
            pumpBuffers(ref.get(), message);
        }
    }
}
