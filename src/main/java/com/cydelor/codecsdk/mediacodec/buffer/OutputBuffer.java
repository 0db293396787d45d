/*
 * Wraps one dequeued MediaCodec output slot with its index, its pts in ms and the BufferInfo it
 * arrived with, so it can be read as an Image and later handed back.
 */
package com.cydelor.codecsdk.mediacodec.buffer;

import android.media.Image;
import android.media.MediaCodec;

import com.cydelor.common.utils.LogUtils;

/**
 * Buffer，记录解码的pts
 */
public final class OutputBuffer {

    private static final String TAG = "OutputBufferMC";

    int bufferIndex;
    long pts;
    MediaCodec.BufferInfo info;
    MediaCodec codec;

    public OutputBuffer(MediaCodec codec, int index, long pts, MediaCodec.BufferInfo info) {
        this.codec = codec;
        this.bufferIndex = index;
        this.pts = pts;
        this.info = info;
    }

    public Image getImage() {
        if (codec == null) {
            return null;
        } else {
            return codec.getOutputImage(bufferIndex);
        }
    }

    public long getPts() {
        return pts;
    }

    /**
     * Returns the slot to the codec, rendering it when render is true; an exception, such as from
     * a codec already stopped, is logged rather than thrown.
     */
    public void release(boolean render) {
        if (codec != null) {
            try {
                codec.releaseOutputBuffer(bufferIndex, render);
            } catch (Exception e) {
                LogUtils.w(TAG, "BufferDequeuerMC: " + e.toString());
            }
        }
    }

    @Override
    public String toString() {
        return "OutputBufferMC{pts=" + pts + ", bufferIndex=" + bufferIndex + ", size=" + info.size + '}';
    }
}
