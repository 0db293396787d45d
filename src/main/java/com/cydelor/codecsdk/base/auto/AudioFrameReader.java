/*
 * Reads audio from a Uri with a decoder and passes PCM frames to the listener inherited from
 * AudioExtractor, over a trim range. Two queues split the work. The producer runs decode loops and
 * seeks. The consumer pulls frames, gives each a timestamp computed from its byte count, and flags
 * the final one. setSource must come before setTrimRange, because it builds the decoder and the
 * queues that setTrimRange starts. When prepared is true, the consumer replays the range: at its
 * end it halts the producer, has it seek back, waits on lock for the seek, then restarts decoding,
 * until curPos milliseconds of output exist.
 */
package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.net.Uri;
import android.os.Message;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.codec.AudioDecoder;
import com.cydelor.codecsdk.base.codec.AudioExtractor;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.common.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

final class AudioFrameReader extends AudioExtractor {
    private HandlerQueue producer;
    private HandlerQueue consumer;
    private AudioDecoder decoder;

    /**
     * Bytes asked for per readFrame: 1024 samples per channel at 2 bytes each, e.g. 4096 for
     * stereo.
     */
    private int frameBytes;
    /**
     * Set by destroyInner and cleared by initInner; both worker loops exit when it is set.
     */
    private volatile boolean destroyed;
    /**
     * Monitor the consumer waits on during a loop seek; destroyInner and ReaderWakeupRunnable
     * notify it.
     */
    final byte[] lock = new byte[0];
    /**
     * Ends the producer decode loop so the queued seek message can be handled; set by the consumer
     * before a loop seek and by destroyInner.
     */
    private volatile boolean interrupted;
    private Uri uri;

    /**
     * Builds only the base; decoder and queues are created later by setSource through initInner.
     */
    public AudioFrameReader(Context context, int mediaType) {
        super(context);
    }

    @Override
    public void destroy() {
        destroyInner();
    }

    @Override
    public void setSource(Uri uri) {
        this.uri = uri;
        // Replaces any previous decoder and queues state with a fresh type-2 decoder for this uri.
        initInner();
    }

    @Override
    public void setTrimRange(long startMs, long endMs, long totalMs) {
        AudioInfo info = decoder.getAudioInfo();
        long duration = info.duration;
        // Both ends are clamped into [0, duration]; e.g. duration 5000 with end 7000 gives endPos
        // 5000.
        long clampedStart = Math.max(0, Math.min(startMs, duration));
        long clampedEnd = Math.max(0, Math.min(endMs, duration));
        // A reversed or empty range sets both ends to -1, which makes startProcessing return
        // without queueing work.
        if (endMs <= startMs) {
            this.startPos = -1;
            this.endPos = -1;
        } else {
            this.startPos = clampedStart;
            this.endPos = clampedEnd;
        }
        this.curPos = totalMs;
        // Replay happens only when totalMs spans at least one whole range. E.g. range 1000..3000
        // (2001 after +1) with totalMs 6000 gives 6000/2001 = 2, so prepared is true; totalMs 1500
        // gives 0, so one pass. With ends at -1 the divisor is 1.
        this.prepared = totalMs > 0 && totalMs / (this.endPos - this.startPos + 1) > 0;
        startProcessing();
    }

    @Override
    public void rewind() {
        // Rebuilds decoder and queues from the stored uri and restarts with the trim values
        // already set.
        LogUtils.v("AudioFrameReaderAuto", "<shift> rewind: " + destroyed);
        destroyInner();
        initInner();
        startProcessing();
    }

    private void destroyInner() {
        // Flags go first so both loops leave at their next check.
        interrupted = true;
        destroyed = true;
        LogUtils.v("AudioFrameReaderAuto", "<shift> destroyInner");
        // wake up a waiting consumer.
        synchronized (lock) {
            lock.notifyAll();
        }
        // The consumer queue is shut down before the decoder is destroyed and nulled, because
        // runConsumer calls reader.decoder without a null check.
        if (decoder != null) {
            decoder.release();
        }
        if (consumer != null) {
            consumer.quitAndJoin();
        }
        if (producer != null) {
            producer.finishTaskDefault();
        }
        if (decoder != null) {
            decoder.destroy();
            decoder = null;
        }
    }

    private void initInner() {
        // Clearing all three flags lets a rebuilt reader run again after destroyInner or a cancel.
        destroyed = false;
        interrupted = false;
        cancelled = false;
        decoder = CodecFactory.createAudioDecoder(context, 2);
        Objects.requireNonNull(decoder);
        decoder.setDataSource(uri);
        audioInfo = decoder.getAudioInfo();
        // Computed from the new decoder's channel count, so it follows each source set.
        frameBytes = audioInfo.channels * 1024 * 2;

        producer = HandlerQueueManager.getInstance().obtainQueue("AudioFrameReader producer");
        consumer = new HandlerQueue("AudioFrameReader consumer");

        // Handlers hold the reader weakly; once it is collected their messages are ignored.
        producer.setMessageListener(new DecodeMessageHandler(1, new WeakReference<>(this)));
        consumer.setMessageListener(new DecodeMessageHandler(2, new WeakReference<>(this)));
    }

    private void startProcessing() {
        // A -1 end means setTrimRange saw an empty range.
        if (this.startPos == -1 || this.endPos == -1) {
            return;
        }
        LogUtils.i("AudioFrameReaderAuto", "start time: " + startPos + " end time: " + endPos + ", totalTime: " + curPos);

        // Message 10 here carries no obj, so handleProducerMessage only seeks and skips the
        // Runnable.
        if (startPos > 0) { // seek.
            producer.sendEmptyMessage(10);
        }
        producer.sendEmptyMessage(20);
        consumer.sendEmptyMessage(30);
    }

    /**
     * Type 1 sends every message to handleProducerMessage; any other type runs the consumer loop
     * whatever msg.what holds.
     */
    private static final class DecodeMessageHandler implements HandlerQueue.MessageListener {

        private final WeakReference<AudioFrameReader> readerRef;
        private final int type;

        public DecodeMessageHandler(int type, WeakReference<AudioFrameReader> ref) {
            this.readerRef = ref;
            this.type = type;
        }

        @Override
        public void onMessage(Message msg) {
            if (readerRef.get() == null) {
                return;
            }
            if (type == 1) { // decode.
                handleProducerMessage(readerRef.get(), msg);
            } else { // consume.
                runConsumer(readerRef.get());
            }
        }
    }

    /**
     * handle message run in loop thread.
     *
     * @param msg the message.
     */
    private static void handleProducerMessage(final AudioFrameReader reader, Message msg) {
        // What 20 spins decoding until cancel, destroy, interrupt or decoder EOF. A false
        // decodeFrame before EOF sleeps 10 ms, then retries. What 10 seeks to startPos and then
        // runs any Runnable in msg.obj.
        Objects.requireNonNull(reader);
        if (msg.what == 20) {
            while (true) {
                if (reader.cancelled) {
                    return;
                }
                if (reader.destroyed || reader.interrupted) {
                    LogUtils.d("AudioFrameReaderAuto", "producer decode exit");
                    return;
                }
                if (reader.decoder != null) {
                    if (reader.decoder.isEof()) { // demuxer eof.
                        LogUtils.d("AudioFrameReaderAuto", "producer decode EOF");
                        return;
                    }
                    if (!reader.decoder.decodeFrame()) {
                        if (reader.decoder != null && !reader.decoder.isEof()) {
                            LogUtils.d("AudioFrameReaderAuto", "decode wait");
                            app.helpers.AppHelpers.sleep(10L);
                        }
                    }
                }
            }
        } else if (msg.what == 10) { // seek pos.
            LogUtils.d("AudioFrameReaderAuto", "producer decode seek");
            if (reader.decoder != null) {
                reader.decoder.seek(reader.startPos);
            }
            Runnable run = (Runnable) msg.obj;
            if (run != null) {
                run.run();
            }
        }
    }

    /**
     * consume frames process thread.
     *
     * @param reader the reader.
     */
    private static void runConsumer(AudioFrameReader reader) {
        // Frames go out with a running timestamp and a key-frame flag that marks the last frame;
        // the loop returns after delivering it.
        int channel = reader.audioInfo.channels;
        int sampleHz = reader.audioInfo.sampleRate;

        long totalPts = 0L;
        // Range length in ms, compared with the summed frame durations.
        long duration = reader.endPos - reader.startPos;
        long loopTimeUs = 0;
        while (true) {
            if (reader.destroyed) {
                LogUtils.v("AudioFrameReaderAuto", "<shift> consumer exit");
                return;
            }
            if (reader.cancelled) {
                LogUtils.v("AudioFrameReaderAuto", "<shift> consumer cancel");
                return;
            }
            // read data.
            AudioFrame data = reader.decoder.readFrame(reader.frameBytes);
            // No frame ready yet; the loop polls again at once.
            if (data == null) {
                continue;
            }
            // The timestamp is output time so far in ms, so it keeps rising across replays rather
            // than restarting.
            data.setTimestamp(totalPts / 1000L);
            int frameBytes = data.data.length;
            // log data time, sampleHz * channel * 2 = bytes per sec
            long frameDurationUs = (long) ((frameBytes * 1000.0) / sampleHz / channel / 2 * 1000);
            loopTimeUs += frameDurationUs;
            totalPts += frameDurationUs;

            // True once this pass has covered the range; loopTimeUs is reset after each replay
            // seek.
            boolean eof = loopTimeUs / 1000L >= duration;
            boolean force = false;
            // Single pass: ends when total output reaches the range length.
            if (!reader.prepared) {
                if (totalPts / 1000L >= duration) {
                    force = true;
                }
            } else {
                // Replay mode ends only when total output reaches curPos (the totalMs given to
                // setTrimRange).
                if (totalPts / 1000L >= reader.curPos) { // all data.
                    force = true;
                }
                if (!force) {
                    data.setKeyFrame(false);
                    if (eof) {
                        Objects.requireNonNull(reader.producer);
                        Message msg = Message.obtain();
                        msg.what = 10;
                        // The producer runs this after the seek, waking the wait below.
                        msg.obj = new ReaderWakeupRunnable(reader);
                        // seek back to the start position.
                        reader.interrupted = true;
                        // wait seek run.

                        synchronized (reader.lock) {
                            // Sent under the lock, so the wakeup cannot notify before this wait.
                            reader.producer.sendMessage(msg);
                            app.helpers.AppHelpers.waitOn(reader.lock, -1L);
                        }
                        // Cleared after the wakeup, so the restarted decode loop does not exit at
                        // once.
                        reader.interrupted = false;
                        // Restarts decoding after the seek, and loopTimeUs resets for the next
                        // loop.
                        reader.producer.sendEmptyMessage(20);
                        loopTimeUs = 0;
                    }
                }
            }
            if (force) {
                data.setKeyFrame(true);
            }
            if (reader.listener != null) {
                reader.listener.onData(reader, data);
            }
            // A frame flagged as a key frame is the last one; it is delivered before the consumer
            // returns.
            if (force || data.isKeyFrame()) { // stop.
                LogUtils.v("AudioFrameReaderAuto", "<shift> consumer finish");
                return;
            }
        }
    }
}
