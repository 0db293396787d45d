/*
 * Holds decoded MediaCodec output slots in arrival order until a consumer takes them, and keeps
 * ptsRange in step with what is held. onOutputBuffer stores each non-empty output and tracks end
 * of stream. removeNearest hands a slot to the caller, waitBuffer discards old slots unrendered,
 * and clear returns all of them to the codec. The list is guarded by lock, while eos and
 * decodeTime are volatile and written without it, and getPtsRange returns the live range object
 * itself.
 */
package com.cydelor.codecsdk.mediacodec.buffer;

import android.media.MediaCodec;

import com.cydelor.codecsdk.base.concurrency.Lockable;
import com.cydelor.codecsdk.base.concurrency.SpinLock;
import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;

/**
 * Buffer，记录解码的pts
 */
public final class BufferDequeuer {

    private static final String TAG = "BufferDequeuerMC";
    /**
     * Set from the codec's end-of-stream flag or by setEos; once the list is empty it lets
     * waitBuffer stop waiting.
     */
    private volatile boolean eos = false;
    /**
     * Pts in ms of the latest output without the EOS flag; the range collapses to it when the list
     * empties after EOS.
     */
    private volatile long decodeTime = -1;

    private final PtsRange ptsRange = new PtsRange();

    Lockable lock = new SpinLock();
    private final ArrayList<OutputBuffer> buffers;

    public BufferDequeuer() {
        buffers = new ArrayList<>(1000);
    }

    /**
     * Every caller holds lock. Start and end come from the first and last stored entries, so the
     * range follows insertion order; on an empty list it stays as it was unless EOS was seen, then
     * it becomes decodeTime..decodeTime, e.g. 4000..4000.
     */
    private void refreshPtsRange() {
        if (buffers.isEmpty()) {
            if (eos) {
                ptsRange.setRange(decodeTime, decodeTime);
            }
            LogUtils.i(TAG, "Buffer empty, pts: " + ptsRange.toString() + ", EOS: " + eos);
        } else {
            int lastIndex = buffers.size() - 1;
            long startPts = buffers.get(0).pts;
            long endPts = buffers.get(lastIndex).pts;
            ptsRange.setRange(startPts, endPts);
            LogUtils.i(TAG, "Buffer pts: " + ptsRange.toString());
        }
    }

    /**
     * Each held slot goes back to the codec unrendered before the list is emptied.
     */
    public void clear() {
        try {
            lock.lock();
            for (OutputBuffer outputBuffer : buffers) {
                outputBuffer.release(false);
            }
            LogUtils.d(TAG, "Buffer clear");
            buffers.clear();
            refreshPtsRange();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Scans from the oldest entry and takes the first whose pts lies within |offset| of targetPts,
     * not the closest: target 100, offset 20 and pts 85, 95, 100 yield 85. The removed slot is no
     * longer released by clear, so the caller must release it; null when nothing matches.
     */
    public OutputBuffer removeNearest(long targetPts, int offset) {
        OutputBuffer outBuffer = null;
        try {
            lock.lock();
            int pos = -1;
            int size = buffers.size();
            for (int i = 0; i < size; i++) {
                if (Math.abs(targetPts - buffers.get(i).pts) <= Math.abs(offset)) {
                    pos = i;
                    break;
                }
            }

            if (pos >= 0) {
                outBuffer = buffers.remove(pos);
                LogUtils.d(TAG, "remove buffer: " + outBuffer.toString());
            }
            refreshPtsRange();
        } finally {
            lock.unlock();
        }

        return outBuffer;
    }

    /**
     * Unlike clear, drops the entries without releasing their slots to the codec and leaves
     * ptsRange as it was.
     */
    public void flush() {
        try {
            LogUtils.d(TAG, "Buffer flush");
            lock.lock();
            buffers.clear();
        } finally {
            lock.unlock();
        }
    }

    public PtsRange getPtsRange() {
        return ptsRange;
    }

    public boolean isEmpty() {
        try {
            lock.lock();
            return buffers.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public boolean isEos() {
        return eos;
    }

    public void onOutputBuffer(MediaCodec codec, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
        LogUtils.i(TAG, "out buffer index: " + outputBufferIndex + " ,size: " + bufferInfo.size);
        // presentationTimeUs is in µs and kept in ms, so 33366 becomes 33.
        long pts = bufferInfo.presentationTimeUs / 1000;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            LogUtils.d(TAG, "decoder output EOS");
            eos = true;
        } else {
            // A later non-EOS output clears the flag again; decodeTime takes pts only from non-EOS
            // outputs.
            eos = false;
            decodeTime = pts;
        }

        LogUtils.i(TAG, "queueOutputBuffer, decodeTime: " + pts);

        OutputBuffer outputBuffer = new OutputBuffer(codec, outputBufferIndex, pts, bufferInfo);

        // Empty buffers, such as the EOS-only one, are not stored; their slot goes straight back
        // to the codec.
        if (bufferInfo.size > 0) {
            try {
                lock.lock();
                buffers.add(outputBuffer);
                LogUtils.i(TAG, "size: " + buffers.size());
                refreshPtsRange();
            } finally {
                lock.unlock();
            }
        } else {
            outputBuffer.release(false);
        }
    }

    public void setEos(boolean eos) {
        this.eos = eos;
    }

    public int size() {
        try {
            lock.lock();
            return buffers.size();
        } finally {
            lock.unlock();
        }
    }

    public void updatePts(long pts, long maxValue) {
        try {
            lock.lock();
            ptsRange.setRange(pts, maxValue);
            LogUtils.i(TAG, "Buffer updatePts: " + ptsRange.toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Discards the oldest slots while the newest stored pts is below bufferLessThanPts, so the
     * whole list goes or none of it does: pts 10, 20, 30 with a limit of 40 are all dropped, while
     * 10, 20, 50 stay. Otherwise it keeps polling, sleeping between passes, until the list is
     * empty after EOS or maxLoopCount passes have run.
     */
    public void waitBuffer(long bufferLessThanPts, long maxLoopCount) {
        long count = 0;
        OutputBuffer outputBuffer = null;
        boolean exitLoop = false;
        while (true) {
            long maxPtsInBuffer = ptsRange.getEnd();
            if (!isEmpty()) {
                if (maxPtsInBuffer < bufferLessThanPts) {
                    try {
                        lock.lock();
                        // Rechecked under the lock, as another thread may have emptied the list
                        // since isEmpty returned.
                        if (buffers.isEmpty()) {
                            outputBuffer = null;
                        } else {
                            outputBuffer = buffers.remove(0);
                            refreshPtsRange();
                        }
                    } finally {
                        lock.unlock();
                    }
                    if (outputBuffer != null) {
                        // Released outside the lock and unrendered, so the frame is never shown.
                        outputBuffer.release(false);
                    }
                } else {
                    exitLoop = true;
                }
            } else if (eos) {
                exitLoop = true;
            }

            if (exitLoop || count >= maxLoopCount) {
                LogUtils.i(TAG, "waitBuffer cost time: " + count + ", EOS: " + eos + ", empty: " + isEmpty());
                break;
            }

            count++;
            app.helpers.AppHelpers.sleep(1L);
        }
    }
}
