/*
 * Base class for the MediaCodec video decoders: it drives a VideoDecodeCore from its own handler
 * queue, and subclasses turn each decoded OutputBuffer into a frame through outputFrame.
 * setDataSource builds the core, reads the video info, and either starts the core inline
 * (hardwareDecode) or posts an init event. seek and decodeVideo post events that carry a target
 * pts, a retry count and a sleep interval. handleDecodeMessage runs them on the queue thread,
 * looping on the strategy's seek, wait and dequeue actions. The seeking, paused, prepared,
 * released and state fields are shared between the caller and queue threads and decide which calls
 * do anything.
 */
package com.cydelor.codecsdk.mediacodec.decode;

import android.content.Context;
import android.net.Uri;
import android.os.Message;

import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.pool.PoolEntry;
import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.codecsdk.mediacodec.decode.core.VideoDecodeCore;
import com.cydelor.codecsdk.mediacodec.buffer.OutputBuffer;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.TrackerSettings;

import java.lang.ref.WeakReference;

public abstract class AbstractMediaCodecDecoder extends VideoDecoder implements VideoDecodeCore.DecodeListener {

    /**
     * Created in setDataSource; it stays null until then, and isSeekable and destroy check for
     * that.
     */
    protected VideoDecodeCore mediaCodecController;
    protected DecodeSurface surfaceHolder;

    /**
     * Sleep in ms between tries for init and seek events, carried in PoolEntry.refCount;
     * setDataSource sets it to 5 for async cores and 0 for sync ones.
     */
    protected int retryIntervalMs = 10;
    /**
     * Same role for the decode events that the non-hardware path of decodeVideo posts.
     */
    protected int decodeRetryIntervalMs = 10;
    /**
     * Timeout passed to waitBuffer when the strategy says to wait: 50 for async cores, 0 for sync
     * ones.
     */
    protected int waitTimeout = 150;

    AbstractMediaCodecDecoder(Context context) {
        super(context);
        this.decoderType = 1;

        setStrategyMode(1);
        initDecodeThread();
    }

    public static VideoDecoder createDecoder(Context context, int frameFormat) {
        if (frameFormat == 6) {
            return new SurfaceDecoder(context);
        } else {
            return new ImageNv21VideoDecoder(context);
        }
    }

    /**
     * Acts only once a source is set up (seeking true). True pauses, so decodeVideo is ignored.
     * False posts a runnable event behind the queued events, reports the last target pts once it
     * has run, and unpauses.
     */
    @Override
    public void setLooping(boolean loop) {
        if (!seeking) {
            return;
        }
        LogUtils.d("VideoDecoderMC", "hold seek: " + loop);
        if (loop) {
            paused = true;
        } else {
            final long startTime = System.currentTimeMillis();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // In mode 0 the caller is blocked below, and waking it lets the caller report
                    // the pts. Other modes report from here, and only while the strategy's last
                    // target still equals currentPts.
                    if (AbstractMediaCodecDecoder.this.mode == 0) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } else {
                        if (decodeStrategy.getLastTarget() != currentPts) {
                            return;
                        }
                        LogUtils.e("VideoDecoderMC", "wait Last Event Finish, cost: " + (System.currentTimeMillis() - startTime) + "ms");
                        notifyPts(decodeStrategy.getLastTarget());
                    }
                }
            };
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 4;
            entry.payload = runnable;
            sendDecodeEvent(entry);
            if (mode == 0) {
                synchronized (lock) {
                    try {
                        // Waits at most 1000 ms, so if the queue never runs the runnable
                        // (handleDecodeMessage ignores it when not prepared), the pts is reported
                        // after the timeout. destroy also notifies this lock.
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtils.e("VideoDecoderMC", "wait Last Event Finish, cost: " + (System.currentTimeMillis() - startTime) + "ms");
                notifyPts(decodeStrategy.getLastTarget());
            }
            paused = false;
        }
    }

    @Override
    public boolean isSeekable() {
        return mediaCodecController != null && mediaCodecController.isFrameQueueEmpty();
    }

    @Override
    public void setDataSource(Uri uri) {
        this.uri = uri;
        VideoDecodeCore videoDecodeCore = VideoDecodeCore.create(context, 2);
        if (surfaceHolder != null) {
            videoDecodeCore.setOutputSurface(surfaceHolder.surfaceTexture);
        }
        videoDecodeCore.setDecodeListener(this);
        videoDecodeCore.setUpdateFrameRate(dropFrames);
        mediaCodecController = videoDecodeCore;

        // Async cores wait and sleep briefly between retries; sync cores get zero waits and
        // sleeps, since frames come straight from the decode call.
        if (mediaCodecController.isAsyncMode()) {
            retryIntervalMs = 5;
            decodeRetryIntervalMs = 5;
            waitTimeout = 50;
        } else {
            retryIntervalMs = 0;
            decodeRetryIntervalMs = 0;
            waitTimeout = 0;
        }

        mediaCodecController.setDataSource(uri);
        // The duration becomes the upper pts limit. onVideoInfoReady runs before the track check,
        // so subclasses get the info even when there is no video track.
        videoInfo = (VideoInfo) mediaCodecController.getMediaInfo();
        ptsManager.setLimitPts(videoInfo.duration);

        onVideoInfoReady();

        // With no video track the error is reported and the method returns before seeking is set.
        if (!mediaCodecController.hasTrack()) {
            notifyError(DecoderErrors.mediaCodecNoVideoTrack);
            return;
        }

        decodeStrategy.setBufferedPts(mediaCodecController.getOutputPtsRange());
        ptsManager.setLimitSection(mediaCodecController.getInputPtsRange());

        seeking = true;

        // Without hardwareDecode, an init event starts the core on the decode thread; with it, the
        // core starts inline on this thread.
        if (!hardwareDecode) {
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 1;
            entry.timestamp = 0;
            entry.status = calcRetryCount(1, 0);
            entry.refCount = retryIntervalMs;
            sendDecodeEvent(entry);
        } else {
            mediaCodecController.start();
            prepared = true;
            state = 1;
        }
    }

    @Override
    public void seek(long timestamp) {
        if (!seeking) {
            return;
        }

        // Targets outside 0..duration are ignored; accepted targets are clamped to duration − 10.
        if (timestamp < 0 || timestamp > videoInfo.duration) {
            return;
        }

        long seekTime = Math.min(timestamp, videoInfo.duration - 10);
        long seekRange = Math.abs(seekTime - decodeStrategy.getLastTarget());

        // Seeks closer to the last target than one frame interval minus 2 are dropped. At 25 fps
        // that is 1000/25 − 2 = 38. With a last target of 1000, a seek to 1030 is skipped and one
        // to 1040 goes ahead. Without a frame rate the limit is 28.
        int maxSeekRange = 30;
        if (videoInfo != null && videoInfo.frameRate > 0) {
            maxSeekRange = (int) (1000.0f / videoInfo.frameRate);
        }
        maxSeekRange -= 2;

        if (seekRange <= maxSeekRange) {
            return;
        }

        LogUtils.i("VideoDecoderMC", "seekTo: " + seekTime);
        // currentPts keeps the unclamped timestamp, which setLooping compares with the strategy's
        // last target.
        this.currentPts = timestamp;

        // Queued decode, seek and runnable events are dropped, so only the newest seek runs.
        removePendingMessages();

        int retryCount = calcRetryCount(3, seekTime);
        PoolEntry entry = PoolEntry.obtain();
        entry.index = 3;
        entry.timestamp = seekTime;
        entry.status = retryCount;
        entry.refCount = retryIntervalMs;
        sendDecodeEvent(entry);
    }

    /**
     * Each decoder gets its own queue, tagged with its hash code; the callback holds the decoder
     * only weakly.
     */
    protected void initDecodeThread() {
        String tag = new StringBuilder("Decode-MediaCodec-").append(hashCode()).toString();
        decodeQueue = HandlerQueueManager.getInstance().obtainQueue(tag);
        decodeQueue.setMessageListener(new DecoderMessageCallback(new WeakReference<AbstractMediaCodecDecoder>(this)));
    }

    /**
     * Runs on the decode queue thread. released is cleared while an event is handled and set again
     * on most exits, and the hardware path of decodeVideo polls it to learn when its event is
     * done.
     */
    protected void handleDecodeMessage(Message msg) {
        LogUtils.i("VideoDecoderMC", "handleDecodeMessage receive message, what: " + msg.what);

        // Events that arrive after the core was released are dropped; if the decoder was never
        // prepared, event 1 is still posted.
        if (mediaCodecController.isReleased()) {
            LogUtils.e("VideoDecoderMC", "handleDecodeMessage flagDecodeExit true decode exit!!!");

            if (!prepared) {
                postEvent("VideoDecoderMC", 1, 0);
            }
            return;
        }
        released = false;

        if (TrackerSettings.isEnabled() && msg.what == 7) {
            seeking = false;
            released = true;
            notifyError(DecoderErrors.mediaCodecExtractInit);
            return;
        }

        PoolEntry entry = (PoolEntry) msg.obj;
        if (entry == null) {
            released = true;
            return;
        }

        if (entry.index == 1) {
            LogUtils.e("VideoDecoderMC", "event, decoder init");
            if (mediaCodecController != null) {
                mediaCodecController.start();
                prepared = true;
                state = 1;
            }
        }

        if (!prepared) {
            released = true;
            return;
        }

        long start = System.currentTimeMillis();

        // Runnable events from setLooping run in queue order and skip decoding.
        if (entry.index == 4) {
            if (entry.payload instanceof Runnable) {
                ((Runnable) entry.payload).run();
            }
            return;
        }

        // The PoolEntry fields carry the event's parameters: status is the retry count, timestamp
        // the target and refCount the sleep in ms between tries.
        int retryCount = entry.status;
        long targetTime = entry.timestamp;
        long precisePts = ptsManager.findNearestPts(targetTime);
        int retryInterval = entry.refCount;
        // When the current frame's pts already equals the nearest pts to the target, no decode
        // runs and the current frame is notified again below.
        final boolean isEqualsPts = getDurationUs() == precisePts;
        final boolean isNeedDecode =
                (entry.index == 1 || entry.index == 2 || entry.index == 3)
                        && !isEqualsPts;

        OutputBuffer outputBuffer = null;
        if (isNeedDecode) {
            LogUtils.v("VideoDecoderMC", "decode event, time: " + targetTime);
            decodeStrategy.updateKeyPts(targetTime);
            decodeStrategy.decideStrategy(precisePts);

            // One try can chain actions: a seek (2) is decided again and may turn into a wait (3),
            // and a wait that times out may turn into idle (1). Any other action uses up a try
            // without sleeping. The loop also stops once seeking is cleared.
            for (int i = 0; ; i++) {
                if (i >= retryCount) {
                    LogUtils.v("VideoDecoderMC", "not find buffer, precise pts: " + precisePts);
                    break;
                }
                if (!seeking) {
                    break;
                }

                // Strategy will change
                int action = decodeStrategy.decideStrategy(precisePts);
                if (action == 2) {
                    long basePts = decodeStrategy.getKeyPtsStart();

                    LogUtils.i(
                            "VideoDecoderMC",
                            "decode strategy seek, "
                                    + "precisePts: "
                                    + precisePts
                                    + ", keyPts: "
                                    + basePts
                                    + " left: "
                                    + mediaCodecController.getOutputPtsRange().getStart()
                                    + "  right: "
                                    + mediaCodecController.getOutputPtsRange().getEnd());
                    mediaCodecController.seekTo(basePts + 5);

                    action = decodeStrategy.decideStrategy(precisePts);
                }

                if (action == 3) {
                    LogUtils.i(
                            "VideoDecoderMC",
                            "decode strategy wait, "
                                    + "targetTime: "
                                    + targetTime
                                    + " left: "
                                    + mediaCodecController.getOutputPtsRange().getStart()
                                    + "  right: "
                                    + mediaCodecController.getOutputPtsRange().getEnd());
                    // Waits until the output reaches one forward window before the target, for at
                    // most waitTimeout ms.
                    long seekPts = precisePts - decodeStrategy.getForwardWindow();
                    mediaCodecController.waitBuffer(seekPts, waitTimeout);
                    // Waiting timeout, recalculate action.
                    action = decodeStrategy.decideStrategy(precisePts);
                }

                if (action == 1) {
                    LogUtils.i(
                            "VideoDecoderMC",
                            "decode strategy idle, "
                                    + "targetTime: "
                                    + targetTime
                                    + " left: "
                                    + mediaCodecController.getOutputPtsRange().getStart()
                                    + "  right: "
                                    + mediaCodecController.getOutputPtsRange().getEnd());

                    // Accepts a frame within the forward window of precisePts, and tries a second
                    // dequeue at once before this try fails.
                    int tolerance = decodeStrategy.getForwardWindow();
                    outputBuffer = mediaCodecController.dequeueFrame(precisePts, tolerance);
                    if (outputBuffer == null) {
                        outputBuffer = mediaCodecController.dequeueFrame(precisePts, tolerance);
                    }
                    if (outputBuffer != null) {
                        LogUtils.v(
                                "VideoDecoderMC",
                                "decode find ! "
                                        + "targetTime: "
                                        + targetTime
                                        + ", precisePts: "
                                        + precisePts
                                        + ", retry count: "
                                        + i);
                        break;
                    }

                    LogUtils.v("VideoDecoderMC", "decode not find , retry count: " + i);
                    // Cached frames that did not match are dropped, then the loop sleeps
                    // retryInterval ms before the next try.
                    mediaCodecController.clearFrames();
                    try {
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // For decode and seek events, a found frame goes to the subclass with notify on, and a
        // matching current frame is notified again. Otherwise the key pts moves to the current
        // frame's pts, unless getDurationUs returns the −100 sentinel, and a null frame is
        // notified.
        if (entry.index != 1) {
            if (outputBuffer != null) {
                long decodeEnd = System.currentTimeMillis();
                LogUtils.i("VideoDecoderMC", "mc decode one frame cost :" + (decodeEnd - start) + " pts: " + outputBuffer.getPts());
                outputFrame(outputBuffer, true);
            } else if (isEqualsPts) {
                LogUtils.v("VideoDecoderMC", "decode exist, no need decode!, targetTime: " + targetTime);
                notifyFrame(readFrame());
            } else {
                long currentTime = getDurationUs();
                if (currentTime != -100L) {
                    decodeStrategy.updateKeyPts(currentTime);
                }
                LogUtils.v("VideoDecoderMC", "decode finally not find buffer!, targetTime: " + targetTime);
                notifyFrame(null);
            }
        }

        // Init outputs its first frame without notify and reports event 1. A seek that found or
        // already showed its frame reports event 7, and a decode event sets state 8.
        if (entry.index == 1) {
            if (outputBuffer != null) {
                outputFrame(outputBuffer, false);
            }

            dispatchEvent("VideoDecoderMC", 1, 0L);
        } else if (entry.index == 3) {
            if (outputBuffer != null || isEqualsPts) {
                dispatchEvent("VideoDecoderMC", 7, decodeStrategy.getLastTarget());
            }
        } else {
            this.state = 8;
        }

        released = true;
    }

    protected abstract void outputFrame(OutputBuffer outputBuffer, boolean safe);

    /**
     * Hooks for subclasses: the media info is known; the codec has been released (free what else
     * is held); teardown is over.
     */
    protected void onVideoInfoReady() {
    }

    protected void releaseResources() {
    }

    protected void resetState() {
    }

    /**
     * Events are 1 init, 2 decode and 3 seek. Strategy mode 2 gives 20 tries, or 50 with
     * hardwareDecode or for a seek. Otherwise a seek gets 15 tries per 1000 of its key section
     * span, clamped to 10..50: span 2000 gives 30 and span 5000 gives 75, capped at 50. An invalid
     * section gives 50, and a decode gets 50 with hardwareDecode, else 3.
     */
    protected int calcRetryCount(int event, long targetTime) {
        int strategyMode = decodeStrategy.getStrategyMode();
        int retryCount = 10;
        if (strategyMode == 2) {
            retryCount = 20;
            if (hardwareDecode || event == 3) {
                retryCount = 50;
            }
        } else {
            if (event == 1) {
                retryCount = 10;
            } else if (event == 2) {
                retryCount = hardwareDecode ? 50 : 3;
            } else if (event == 3) {
                PtsRange range = ptsManager.findKeyPtsSection(targetTime);
                if (range.isValid()) {
                    retryCount = (int) ((range.getEnd() - range.getStart()) / 1000.f * 15);
                    LogUtils.i("VideoDecoderMC", "retryCount: " + retryCount);
                    retryCount = Math.max(Math.min(50, retryCount), 10);
                } else {
                    retryCount = 50;
                }
            }
        }
        LogUtils.i("VideoDecoderMC", "final retryCount: " + retryCount);
        return retryCount;
    }

    /**
     * Drops queued decode (2), seek (3) and runnable (4) events; init (1) events stay.
     */
    protected void removePendingMessages() {
        decodeQueue.removeMessages(2);
        decodeQueue.removeMessages(3);
        decodeQueue.removeMessages(4);
    }

    @Override
    public void onDecodeError(Object sender, CodecError error) {
        seeking = false;
        notifyError(error);
    }

    protected void sendDecodeEvent(PoolEntry entry) {
        Message message = Message.obtain();
        message.obj = entry;
        message.what = entry.index;
        decodeQueue.sendMessage(message);
    }

    @Override
    public void decodeVideo(long targetTime) {
        if (paused || !seeking) {
            LogUtils.w("VideoDecoderMC", "decodeVideo return, isSeeking: " + paused + ", mStatus: " + state);
            return;
        }

        int retryCount = calcRetryCount(2, targetTime);
        // Synchronous path: it posts the event, then blocks this thread in 1 ms steps until
        // released is set, state reaches 6, or the core reports decode done. Pending events are
        // not dropped here.
        if (hardwareDecode) {
            // Cleared before posting, so the wait cannot see a true left over from an earlier
            // event.
            released = false;
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 2;
            entry.timestamp = targetTime;
            entry.status = retryCount;
            entry.refCount = 30;
            sendDecodeEvent(entry);

            if (released) {
                return;
            }

            long elapsed = 0;

            boolean isLoop = !released;
            while (isLoop) {
                if (state == 6) {
                    LogUtils.i("VideoDecoderMC", "wait decodeEnd Destroyed");
                    break;
                }
                if (mediaCodecController.isDecodeDone()) {
                    LogUtils.i("VideoDecoderMC", " Decode EOS");
                    break;
                }
                isLoop = !released;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                elapsed += 1;
            }

            LogUtils.e("VideoDecoderMC", "wait Last Event Finish sync, cost: " + elapsed + "ms");
            return;
        }

        removePendingMessages();
        PoolEntry entry = PoolEntry.obtain();
        entry.index = 2;
        entry.timestamp = targetTime;
        // refCount carries the sleep between retries.
        entry.refCount = decodeRetryIntervalMs;
        entry.status = retryCount;
        sendDecodeEvent(entry);
    }

    @Override
    public void destroy() {
        LogUtils.w("VideoDecoderMC", "lifecycle-operation-destroy, self: " + hashCode());
        synchronized (lock) {
            lock.notifyAll();
        }

        if (state == 6) {
            return;
        }

        // Flags go down and pending events are dropped before the queue is finished and the core
        // released. Events handled after the release are dropped by the isReleased check.
        prepared = false;
        seeking = false;
        state = 6;

        removePendingMessages();

        released = true;

        if (decodeQueue != null) {
            decodeQueue.finishTaskDefault();
        }
        if (mediaCodecController != null) {
            mediaCodecController.release();
        }
        releaseResources();
        resetState();
        renderer = null;
    }

    /**
     * Passes queue messages to the decoder while it is still reachable and drops them once it has
     * been collected.
     */
    private static final class DecoderMessageCallback implements HandlerQueue.MessageListener {

        WeakReference<AbstractMediaCodecDecoder> decoderRef;

        public DecoderMessageCallback(WeakReference<AbstractMediaCodecDecoder> decoderRef) {
            this.decoderRef = decoderRef;
        }

        @Override
        public void onMessage(Message message) {
            if (decoderRef.get() == null) {
                return;
            }
            decoderRef.get().handleDecodeMessage(message);
        }
    }
}
