package com.cydelor.codecsdk.mediacodec.decode.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.view.Surface;

import com.cydelor.codecsdk.base.bean.MediaInfo;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.codecsdk.mediacodec.async.decode.BaseMediaCodec;
import com.cydelor.codecsdk.mediacodec.buffer.BufferDequeuer;
import com.cydelor.codecsdk.mediacodec.buffer.BufferEnqueuer;
import com.cydelor.codecsdk.mediacodec.buffer.OutputBuffer;
import com.cydelor.codecsdk.mediacodec.decode.core.extractor.MediaSourceParser;
import com.cydelor.common.utils.LogUtils;

/**
 * MediaCodec decode core: samples go from the parser into the codec through BufferEnqueuer, and
 * decoded buffers wait in BufferDequeuer until the decoder takes one by pts. Times are in ms.
 */
public final class VideoDecodeCore implements BaseMediaCodec.CodecListener {

    private static final String TAG = "VideoDecodeCore";

    private final Context context;
    private final MediaSourceParser source;
    private final BufferEnqueuer enqueuer;
    private final BufferDequeuer dequeuer = new BufferDequeuer();
    private BaseMediaCodec codec;
    private SurfaceTexture outputSurface;
    private DecodeListener listener;
    private volatile boolean released;

    private VideoDecodeCore(Context context, int mediaType) {
        // The application context is kept so the core holds no Activity.
        this.context = context.getApplicationContext();
        source = new MediaSourceParser(context, mediaType);
        enqueuer = new BufferEnqueuer(source);
    }

    /**
     * @param mediaType 2 video, 1 audio
     */
    public static VideoDecodeCore create(Context context, int mediaType) {
        return new VideoDecodeCore(context, mediaType);
    }

    /**
     * Must be set before start, which is the only place it gets wrapped in a Surface.
     */
    public void setOutputSurface(SurfaceTexture surface) {
        outputSurface = surface;
    }

    public void setDecodeListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the media info also reads the frame rate.
     */
    public void setUpdateFrameRate(boolean updateFrameRate) {
        source.setUpdateFrameRate(updateFrameRate);
    }

    /**
     * Decoding runs on the codec's callbacks.
     */
    public boolean isAsyncMode() {
        return true;
    }

    public void setDataSource(Uri uri) {
        // The source is always prepared with the "video/" prefix, whatever mediaType create was
        // given.
        source.prepare(uri, "video/");
    }

    public MediaInfo getMediaInfo() {
        return source.getInfo();
    }

    public boolean hasTrack() {
        return source.hasTrack();
    }

    public PtsRange getOutputPtsRange() {
        return dequeuer.getPtsRange();
    }

    public PtsRange getInputPtsRange() {
        return enqueuer.getPtsRange();
    }

    /**
     * Creates and starts the codec; a failure is reported to the listener as a config error.
     */
    public void start() {
        codec = BaseMediaCodec.create(context, isAsyncMode());
        codec.setListener(this);
        // Errors from the surface, prepare or start all reach the listener as mediaCodecConfig.
        // codec stays assigned, so release still stops it.
        try {
            if (outputSurface != null) {
                codec.setSurface(new Surface(outputSurface));
            }
            codec.prepare(source.getFormat());
            codec.start();
        } catch (Exception e) {
            LogUtils.e(TAG, "codec start: " + e);
            if (listener != null) {
                listener.onDecodeError(this, DecoderErrors.mediaCodecConfig);
            }
        }
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        // Set first so that code checking isReleased stops before the resources go.
        released = true;
        // Input feeding stops before the codec is stopped and released.
        enqueuer.stop();
        dequeuer.clear();
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        source.release();
    }

    /**
     * Flushes the codec and reads on from the sample at timeMs; the codec is started again on its
     * own thread, before the seek's first input buffer.
     */
    public void seekTo(final long timeMs) {
        // Before start, or while the codec is not ready, the seek is dropped.
        if (codec == null || !codec.isReady()) {
            return;
        }
        codec.flush();
        // Buffers held from before the flush are no longer valid, so they are dropped unreleased.
        dequeuer.flush();
        // Clears end of stream so decoding can resume after a seek. Both pts ranges go back to -1
        // until new samples arrive.
        dequeuer.setEos(false);
        dequeuer.updatePts(-1, -1);
        enqueuer.getPtsRange().setRange(-1, -1);
        // The source seek runs on the codec's thread, so it cannot interleave with
        // onInputBufferAvailable reading the same source.
        codec.post(new Runnable() {
            @Override
            public void run() {
                enqueuer.seekTo(timeMs);
            }
        });
    }

    /**
     * Drops held buffers older than pts, waiting up to maxLoopCount ms for newer ones.
     */
    public void waitBuffer(long pts, int maxLoopCount) {
        dequeuer.waitBuffer(pts, maxLoopCount);
    }

    public OutputBuffer dequeueFrame(long pts, int tolerance) {
        return dequeuer.removeNearest(pts, tolerance);
    }

    public void clearFrames() {
        dequeuer.clear();
    }

    public boolean isDecodeDone() {
        return dequeuer.isEos();
    }

    public boolean isFrameQueueEmpty() {
        return dequeuer.isEmpty();
    }

    @Override
    public void onError(CodecError error) {
        // Errors are dropped when no listener is set.
        if (listener != null) {
            listener.onDecodeError(this, error);
        }
    }

    @Override
    public void onInputBufferAvailable(int index) {
        enqueuer.enqueueInput(codec.getCodec(), index);
    }

    @Override
    public void onOutputBufferAvailable(int index, MediaCodec.BufferInfo info) {
        dequeuer.onOutputBuffer(codec.getCodec(), index, info);
    }

    public interface DecodeListener {
        void onDecodeError(Object sender, CodecError error);

        void decodeVideo(long targetTime);
    }
}
