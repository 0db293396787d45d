/*
 * Decodes video frames at requested timestamps by driving a native FFmpeg reader from a
 * per-instance handler queue. setDataSource loads the source, fills videoInfo, starts native
 * decoding and only then sets `seeking`, which every other entry point checks first. seek,
 * setOffset and setLooping post PoolEntry events whose `index` is the event kind, `timestamp` the
 * target, `status` the retry count and `refCount` the retry delay; handleDecodeMessage runs them
 * one at a time and delivers the result through notifyFrame. The handler clears `released` while
 * an event runs, and waitLastEventFinish polls it. destroy sets state 6 and clears `seeking`,
 * which ends both the handler's retry loop and any wait.
 */
package com.cydelor.codecsdk.ffmpeg.decode;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.pool.PoolEntry;
import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.codecsdk.base.util.VideoInfoUtil;
import com.cydelor.common.utils.LogUtils;

import java.lang.ref.WeakReference;

public class FfmpegVideoDecoder extends VideoDecoder {

    private final static String TAG = "VideoDecoderFF2";

    /**
     * Delay in ms between retries for the init event and for seek events on the hardwareDecode
     * path.
     */
    protected int retryIntervalMs = 30;
    /**
     * Delay in ms between retries for seek events when hardwareDecode is false.
     */
    protected int decodeRetryIntervalMs = 20;

    /**
     * One VideoFrame reused by readFrame: it is created on the first read and refilled on later
     * reads, so callers share one object. destroy drops it.
     */
    private VideoFrame frameBuffer;
    private NativeDecoderHandle nativeReader;
    private FrameReceiver frameReceiver;
    /**
     * Pts handled by the last decode event, or -1 before any. A later event that resolves to the
     * same pts skips decoding and re-reads the current front buffer.
     */
    private long lastPrecisePts = -1;

    public FfmpegVideoDecoder(Context context) {
        super(context);
        // The queue is created here, so events can be posted as soon as setDataSource runs.
        initDecodeQueue();
    }

    /**
     * <p>Decoder's working handler. All video decoding operation is done in this handler</p>
     */
    static void handleDecodeMessage(FfmpegVideoDecoder self, Message msg) {
        // The seeking flag is set only after the native reader started decoding, so events
        // arriving before a successful setDataSource, or after destroy(), are dropped here.
        if (!self.seeking) {
            LogUtils.w(TAG, "handleDecodeMessage flagDecodeExit true decode exit!!!");
            // notify not prepared
            if (!self.prepared) {
                self.postEvent(TAG, 1, 0);
            }
            return;
        }
        // Marks an event as in progress; waitLastEventFinish polls this flag until the handler
        // sets it back to true.
        self.released = false;
        PoolEntry entry = (PoolEntry) msg.obj;
        // A message without an entry has nothing to run, so the in-progress mark is cleared at
        // once.
        if (entry == null) {
            self.released = true;
            return;
        }
        if (entry.index == 1) { // init
            LogUtils.i(TAG, "event, decoder init");
            self.prepared = true;
            self.state = 1;
        }
        // Index 4 comes from setLooping(false) when mode is not 0. `duration` holds its send time,
        // so the log shows its time in the queue. It reports the last target pts and does no
        // decoding.
        if (entry.index == 4) {
            LogUtils.w(TAG,
                    "wait Last Event Finish async, cost: " + (System.currentTimeMillis() - entry.duration) + "ms");
            self.notifyPts(self.decodeStrategy.getLastTarget());
            self.released = true;
            return;
        }
        // The entry fields carry the event's settings. For example, a software-path seek has 10
        // retries 20 ms apart, so it sleeps about 200 ms at most before giving up.
        int retryCount = entry.status;
        long targetTime = entry.timestamp;
        // The target is snapped to the nearest known pts, so nearby targets that map to one frame
        // compare equal below.
        long precisePts = self.ptsManager.findNearestPts(targetTime);
        long retryDelay = entry.refCount;
        boolean findFrame = false;
        boolean needDecode = entry.index == 1 || entry.index == 2 || entry.index == 3;
        // A repeat of the last pts needs no native work; the buffered frame is read again below.
        boolean samePtsAsLast = self.lastPrecisePts == precisePts;
        if (needDecode && !samePtsAsLast) {
            LogUtils.v(TAG, "decode event, time: " + targetTime);
            self.decodeStrategy.updateKeyPts(targetTime);
            int i;
            // Leaves the loop as soon as seeking turns false, so destroy() does not wait for all
            // retries.
            for (i = 0; i < retryCount && self.seeking; i++) {
                // update pts range
                long ptsLeft = self.nativeReader.getPtsLeft();
                // The buffered range is read again on each retry because native decoding moves it
                // between attempts.
                long ptsRight = self.nativeReader.getPtsRight();
                self.decodeStrategy.setBufferedPts(new PtsRange(ptsLeft, ptsRight));
                // decode
                int action = self.decodeStrategy.decideStrategy(precisePts);
                if (action == 2) {
                    long keyPts = self.decodeStrategy.getKeyPtsStart();
                    LogUtils.i(TAG, "decode strategy seek, precisePts: " + precisePts + ", " +
                            "keyPts: " + keyPts);
                    // The reader is seeked 5 past the key pts start. The flush then drops frames
                    // buffered from the old position.
                    self.nativeReader.seek(keyPts + 5);
                    self.nativeReader.flush();
                }
                if (action == 3) {
                    LogUtils.i(TAG, "decode strategy wait, targetTime: " + targetTime + " " +
                            "left: " + ptsLeft + " right: " + ptsRight);
                    self.nativeReader.flush();
                }
                if (action == 1) {
                    LogUtils.i(TAG, " decode strategy idle, targetTime: " + targetTime);
                    int count = self.decodeStrategy.getForwardWindow();
                    // Searches up to the strategy's forward window for the precise pts. On success
                    // the loop exits before sleeping.
                    findFrame = self.nativeReader.findFrame(precisePts, count);
                    if (findFrame) {
                        LogUtils.v(TAG, "decode find ! targetTime: " + targetTime + ", " +
                                "precisePts: " + precisePts + ", retry count: " + i);
                        break;
                    }
                    LogUtils.v(TAG, "decode not find , retry count: " + i);
                    self.nativeReader.flush();
                }
                // The sleep runs after a seek, a wait or a failed search, which gives the native
                // decoder time to fill its buffer.
                app.helpers.AppHelpers.sleep(retryDelay);
            }
            // Updated even when no frame was found, so a later event for the same pts takes the
            // re-read path.
            self.lastPrecisePts = precisePts;
            // The retry count is reached only when every retry ran. A loop cut short by destroy()
            // leaves i below it and skips this log.
            if (i >= retryCount) {
                LogUtils.v(TAG, "not find buffer, precise pts: " + precisePts);
            }
        }
        // The init event delivers no frame. Other events deliver the front buffer on success, or
        // null so the listener still gets a reply.
        if (entry.index != 1) {
            if (findFrame || samePtsAsLast) {
                VideoFrame frame = self.readFrame();
                self.notifyFrame(frame);
            } else {
                LogUtils.v(TAG, "decode finally not find buffer!, targetTime: " + targetTime);
                self.notifyFrame(null);
            }
        }
        // Init reports event 1. A seek end (from setOffset) reports event 7 with the last target
        // only when a frame was delivered. A plain seek (index 2) sets state 8.
        if (entry.index == 1) { // init
            self.dispatchEvent(TAG, 1, 0);
        } else if (entry.index == 3) { // seek end
            if (findFrame || samePtsAsLast) {
                self.dispatchEvent(TAG, 7, self.decodeStrategy.getLastTarget());
            }
        } else {
            self.state = 8;
        }
        self.released = true;
    }

    /**
     * init decoder
     */
    @Override
    public void setDataSource(Uri uri) {
        // Fills videoInfo from the source's metadata first; the native reader's values are used
        // only if this leaves the size at zero.
        VideoInfoUtil.fillVideoInfo(context, uri, videoInfo, true);
        // The native reader needs a file path. With an empty path native setup is skipped,
        // `seeking` stays false, and the init event posted below is dropped by the handler.
        String sourcePath = app.helpers.AppHelpers.getPath(context, uri);
        if (TextUtils.isEmpty(sourcePath)) {
            LogUtils.w(TAG, "video res path is null! init Native engine error");
        } else {
            frameReceiver = new FrameReceiver();
            nativeReader = new NativeDecoderHandle(context, 2);
            nativeReader.registerFrameUploader(frameReceiver);
            // The cache count takes frameRate and the thread count takes queueSize, both inherited
            // fields.
            nativeReader.setFrameCacheCount(frameRate);
            nativeReader.setThreadCount(queueSize);
            if (!nativeReader.loadRes(sourcePath)) {
                notifyError(DecoderErrors.ffmpegVideoInit);
            } else {
                if (videoInfo.width == 0 && videoInfo.height == 0) {
                    videoInfo.width = nativeReader.getWidth();
                    videoInfo.height = nativeReader.getHeight();
                    videoInfo.frameRate = nativeReader.getFrameRate();
                    videoInfo.duration = nativeReader.getVideoDuration();
                    videoInfo.bitrate = nativeReader.getBitRate();
                }
                if (videoInfo.width != 0 && videoInfo.height != 0) {
                    // Width is rounded down to a multiple of 4 for the NV21 buffer, for example
                    // 1922 becomes 1920. Height is kept.
                    frameReceiver.initNv21Frame(videoInfo.width / 4 * 4, videoInfo.height);
                    if (nativeReader.startDecode() < 0) {
                        notifyError(DecoderErrors.ffmpegVideoInit);
                    } else {
                        videoInfo.bitrate = nativeReader.getBitRate();
                        // Caps the pts the manager can resolve at the video duration.
                        ptsManager.setLimitPts(videoInfo.duration);
                        // Set only after every native step succeeded; until then all public
                        // operations and handler events return early.
                        seeking = true;
                    }
                } else {
                    notifyError(DecoderErrors.ffmpegVideoInit);
                }
            }
        }
        // On the software path preparation finishes asynchronously in the handler (15 retries,
        // retryIntervalMs apart); otherwise the decoder is marked prepared right away.
        if (!hardwareDecode) {
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 1;
            entry.timestamp = 0;
            // 15 retries at the default 30 ms interval allow about 450 ms for the first frame.
            entry.status = 15;
            entry.refCount = retryIntervalMs;
            sendEvent(entry);
        } else {
            prepared = true;
            state = 1;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        // true pauses the decoder, so seek() ignores calls. false resumes it and reports the last
        // target pts.
        if (!seeking) {
            return;
        }
        LogUtils.d(TAG, "hold seek: " + looping);
        if (looping) {
            paused = true;
        } else {
            long currentPts = decodeStrategy.getLastTarget();
            // Mode 0 waits on the caller's thread for the running event, then reports. Other modes
            // queue an index 4 event, which reports after the events queued before it.
            if (mode == 0) {
                waitLastEventFinish(-1);
                notifyPts(currentPts);
            } else {
                PoolEntry entry = PoolEntry.obtain();
                entry.index = 4;
                entry.duration = System.currentTimeMillis();
                sendEvent(entry);
            }
            paused = false;
        }
    }

    /**
     * seek to position
     */
    @Override
    public void setOffset(long position) {
        if (!seeking) {
            return;
        }
        long duration = videoInfo.duration;
        // Positions outside 0..duration are ignored.
        if (position < 0 || position > duration) {
            return;
        }
        // The clamped value is used only for the distance test; the entry carries the unclamped
        // position. Example: duration 5000, position 5000 gives p 4990, and if the last target is
        // 4980 the diff is 10 and no seek is sent.
        long p = Math.min(position, duration - 10);
        long currentPts = decodeStrategy.getLastTarget();
        long diff = Math.abs(p - currentPts);
        // Moves of 15 ms or less from the last target are ignored.
        if (diff > 15) {
            LogUtils.i(TAG, "seekTo: " + p);
            // Drops queued seeks so only this latest one runs; an event already running is not
            // affected.
            clearPendingEvents();
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 3;
            entry.timestamp = position;
            // 30 retries 30 ms apart, about 900 ms at most.
            entry.status = 30;
            entry.refCount = 30;
            sendEvent(entry);
        }
    }

    protected void initDecodeQueue() {
        // hashCode makes the queue id differ per instance, so each decoder gets its own queue from
        // the manager.
        String queueId = "Decode-FFmpeg-" + hashCode();
        decodeQueue = HandlerQueueManager.getInstance().obtainQueue(queueId);
        // The listener holds the decoder weakly, so the shared queue manager does not keep it
        // reachable.
        WeakReference<FfmpegVideoDecoder> weakReference = new WeakReference<>(this);
        decodeQueue.setMessageListener(new MessageHandler(weakReference));
    }

    protected void clearPendingEvents() {
        // Removes queued events of kinds 2, 3 and 4. A queued init event and the event now running
        // are kept.
        decodeQueue.removeMessages(2);
        decodeQueue.removeMessages(3);
        decodeQueue.removeMessages(4);
    }

    protected void sendEvent(PoolEntry entry) {
        Message message = Message.obtain();
        message.obj = entry;
        // `what` mirrors the event kind so clearPendingEvents can remove events by kind.
        message.what = entry.index;
        decodeQueue.sendMessage(message);
    }

    /** wait finish
     * @param max  timeout in millisecond, -1 means wait forever
     */
    protected void waitLastEventFinish(int max) {
        // Returns at once when no event is running.
        if (released) {
            return;
        }
        boolean waiting = !released;
        long duration = 0;
        // Polls every 1 ms. `duration` counts loop passes, so it only approximates elapsed ms. A
        // max of 0 or less means no limit; for example, max 100 stops after 100 passes.
        while (waiting) {
            // Stops waiting once destroy() has set state 6, even if an event is still running.
            if (this.state == 6) {
                LogUtils.i(TAG, "wait decodeEnd Destroyed");
                break;
            }
            waiting = !released;
            app.helpers.AppHelpers.sleep(1L);
            duration++;
            if (max > 0 && duration >= max) {
                waiting = false;
            }
        }
        LogUtils.w(TAG, "wait Last Event Finish sync, cost: " + duration + "ms");
    }

    /**
     * seek
     *
     * @param position seek timestamp
     */
    @Override
    public void seek(long position) {
        // Calls are ignored while paused by setLooping(true) or before setDataSource succeeded.
        if (paused || !seeking) {
            LogUtils.i(TAG, "decodeVideo return, isSeeking: " + paused + ", mStatus: " + state);
            return;
        }
        if (hardwareDecode) {
            // Cleared before sending so the wait below cannot return before the handler starts the
            // event. This path blocks the caller until the decode ends, with 50 retries.
            released = false;
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 2;
            entry.timestamp = position;
            entry.status = 50;
            entry.refCount = retryIntervalMs;
            sendEvent(entry);
            waitLastEventFinish(-1);
        } else {
            // This path drops pending seeks and returns at once, with 10 retries at
            // decodeRetryIntervalMs.
            clearPendingEvents();
            PoolEntry entry = PoolEntry.obtain();
            entry.index = 2;
            entry.timestamp = position;
            entry.refCount = decodeRetryIntervalMs;
            entry.status = 10;
            sendEvent(entry);
        }
    }

    /**
     * destroy the video decoder
     */
    @Override
    public void destroy() {
        LogUtils.i(TAG, "lifecycle-operation-destroy, self: " + this.hashCode());
        // State 6 marks a destroyed decoder, so a second call does nothing.
        if (state == 6) {
            return;
        }
        prepared = false;
        // Clearing this flag makes the handler's retry loop and any later events exit early.
        seeking = false;
        state = 6;  // release
        clearPendingEvents();
        released = true;
        if (nativeReader != null) {
            // Native buffers are flushed before the queue is finished, and native resources are
            // released only after the queue finishes.
            nativeReader.flush();
        }
        if (decodeQueue != null) {
            decodeQueue.finishTaskWithTimeout(0);
        }
        if (nativeReader != null) {
            nativeReader.release();
        }
        if (frameReceiver != null) {
            frameReceiver.destroy();
        }
        releaseBuffers();
        releaseListeners();
        renderer = null;
    }

    /**
     * read one frame
     */
    @Override
    public VideoFrame readFrame() {
        // Returns null before init, after destroy, or while the receiver holds no frame.
        if (!seeking) {
            return null;
        }
        if (frameReceiver == null || !frameReceiver.hasBuffer()) {
            return null;
        }

        if (frameReceiver != null) {
            if (frameBuffer == null) {
                // Sized from the receiver's frame, whose width was rounded to a multiple of 4 in
                // setDataSource.
                frameBuffer = new VideoFrame(frameReceiver.getWidth(), frameReceiver.getHeight(), 3);
                frameBuffer.setStride(videoInfo.rotation);
            }
            if (frameReceiver != null && frameReceiver.hasBuffer()) {
                byte[] buffer = frameReceiver.getCurrentFrontBuffer();
                frameBuffer.setData(buffer);
                // The timestamp is the native reader's current position, not the requested target.
                frameBuffer.setTimestamp(nativeReader.getCurrentPos());
                frameBuffer.setColorSpace(nativeReader.getColorSpace());
                frameBuffer.setEof(true);
            }
        }
        return frameBuffer;
    }

    private void releaseBuffers() {
        frameBuffer = null;
    }

    private void releaseListeners() {
        frameListener = null;
        errorListener = null;
        callback = null;
    }

    /**
     * Forwards each queue message to the static handler through the weak reference.
     */
    private static final class MessageHandler implements HandlerQueue.MessageListener {
        private WeakReference<FfmpegVideoDecoder> decoderRef;

        public MessageHandler(WeakReference<FfmpegVideoDecoder> reference) {
            this.decoderRef = reference;
        }

        @Override
        public void onMessage(Message msg) {
            FfmpegVideoDecoder decoder = decoderRef.get();
            FfmpegVideoDecoder.handleDecodeMessage(decoder, msg);
        }
    }
}
