/*
 * Fills MediaCodec input slots with samples read from a MediaSourceParser and records the input
 * pts span in ms: the start from the first sample queued, the end only once the source runs out.
 * After stop, enqueueInput returns before reading or queueing anything.
 */
package com.cydelor.codecsdk.mediacodec.buffer;

import android.media.MediaCodec;

import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.codecsdk.mediacodec.decode.core.extractor.MediaSourceParser;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;

public final class BufferEnqueuer {

    private static final String TAG = "BufferEnqueuerMC";
    private volatile boolean stopped = false;
    private final PtsRange ptsRange = new PtsRange();
    private final MediaSourceParser source;

    public BufferEnqueuer(MediaSourceParser source) {
        this.source = source;
    }

    /**
     * 停止读取
     */
    public void stop() {
        stopped = true;
    }

    public PtsRange getPtsRange() {
        return ptsRange;
    }

    /**
     * 入队
     */
    public void enqueueInput(MediaCodec codec, int inputBufferIndex) {
        if (inputBufferIndex < 0 || codec == null) {
            return;
        }

        ByteBuffer inputBuffer;
        int sampleSize;
        if (stopped) {
            return;
        }
        LogUtils.d(TAG, "input buffer index: " + inputBufferIndex);
        inputBuffer = codec.getInputBuffer(inputBufferIndex);
        if (inputBuffer == null) {
            return;
        }
        sampleSize = source.readSample(inputBuffer, 0);
        long sampleTime = source.getSampleTime();
        LogUtils.d(TAG, "decode sample time: " + sampleTime);
        // A negative size means the source is exhausted: an empty input carrying the EOS flag is
        // queued and the range end is set to the current sample time in ms.
        if (sampleSize < 0) {
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            LogUtils.d(TAG, "decode input EOS");
            ptsRange.setEnd(sampleTime / 1000);
        } else {
            // queueInputBuffer takes the time in µs, while the range stores ms.
            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, source.getSampleTime(), 0);
            // Only the first queued sample sets the range, start and end alike; later samples
            // leave it until EOS moves the end.
            if (ptsRange.getStart() < 0) {
                ptsRange.setStart(sampleTime / 1000);
                ptsRange.setEnd(sampleTime / 1000);
            }
        }
    }

    /**
     * 拖动到某个时间开始读
     */
    public void seekTo(long seekTime) {
        source.seekTo(seekTime);
        long sampleTime = source.getSampleTime();
        LogUtils.d(TAG, "target seek time: " + seekTime + ", seekTo sample time: " + (sampleTime / 1000));
    }

}
