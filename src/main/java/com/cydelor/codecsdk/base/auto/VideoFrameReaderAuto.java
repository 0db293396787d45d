/*
 * Reads video frames at requested timestamps on a dedicated GL render thread. open resolves the
 * file path, builds a VideoDecoderAuto with fixed reading settings, takes its video info and
 * starts the thread. decodeFrames stores the timestamps and posts drainFrames to that thread.
 * drainFrames seeks to each sorted timestamp, reads one frame, converts texture frames to bytes
 * when render mode is 3, and delivers each frame to loadListener. Every drain ends by closing and
 * destroying the inner decoder and clearing running, and destroy cancels and stops the thread.
 */
package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.codec.BaseVideoDecoder;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.codec.VideoDecoder.VideoDecoderListener;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.listener.EmptyCallback;
import com.cydelor.codecsdk.base.listener.ResultListener;
import com.cydelor.codecsdk.base.render.FrameExtractor;
import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.render.GlRenderThread;

/**
 * 自动版 Frame Reader
 */
class VideoFrameReaderAuto extends BaseVideoDecoder {

    private GlRenderThread glThread;
    private VideoDecoder innerDecoder;
    private String ptsPath;
    /**
     * 硬解 1，软解 2
     */
    private int decoderType = 1;
    /**
     * 纹理转换工具
     */
    private FrameExtractor frameConverter;

    public VideoFrameReaderAuto(Context context, int decoderType, int renderMode) {
        super(context, renderMode);
        this.decoderType = decoderType;
    }

    /**
     * Defaults to decoder type 1, so the inner VideoDecoderAuto starts with hardware decoding and
     * handles fallback on its own.
     */
    public VideoFrameReaderAuto(Context context, int renderMode) {
        super(context, renderMode);
        this.decoderType = 1;
    }

    private VideoDecoder createDecoder() {
        VideoDecoderAuto dec = new VideoDecoderAuto(appContext, decoderType);
        // A render mode of 3 also turns on reading texture frames back in drainFrames.
        dec.renderMode = renderMode;
        // Fixed settings for frame reading: hardware decode on, mode 0 and frame rate 5, plus the
        // reader's PTS info and strategy mode.
        dec.setHardwareDecode(true);
        dec.setMode(0);
        dec.setPtsInfo(ptsInfo);
        dec.setStrategyMode(strategyMode);
        dec.setFrameRate(5);
        // Errors and fallback notices that reach the error listener are only logged; errors
        // arriving through the callback are passed on with postError.
        dec.setErrorListener(new VideoDecoderListener() {
            @Override
            public void onError(Object o, CodecError error) {
                LogUtils.w("VideoFrameReaderAuto",
                    "reader auto decoder error info, code: " + error.code + ", msg: "
                        + error.message);
            }
        });
        dec.setCallback(new EmptyCallback() {
            @Override
            public void onError(VideoDecoder o, CodecError error) {
                postError(error);
            }
        });
        return dec;
    }

    @Override
    public void destroy() {
        cancel();
        running = false;
        // The render thread is woken before it is stopped, then dropped along with the converter
        // and inner decoder.
        if (glThread != null) {
            glThread.notifyRender();
            LogUtils.v("SGLThread-Encode", "glRender thread is resumed");
            glThread.stop();
            glThread = null;
        }
        if (frameConverter != null) {
            frameConverter.clearBuffers();
            frameConverter = null;
        }
        if (innerDecoder != null) {
            innerDecoder.destroy();
            innerDecoder = null;
        }
    }

    @Override
    public void open(Uri uri) {
        // open is ignored while a previous open or drain is still running; drainFrames clears
        // running when it finishes.
        if (running) {
            LogUtils.d("VideoFrameReaderAuto", "can not re-start when decoding");
            return;
        }
        ptsPath = app.helpers.AppHelpers.getPath(appContext, uri);
        canceled = false;
        running = true;
        innerDecoder = createDecoder();
        innerDecoder.setDataSource(uri);
        // Video info is taken right after the source is set; drainFrames later uses its width and
        // height for read-back.
        videoInfo = innerDecoder.getVideoInfo();
        computeFramePts();
        sortedPts.clear();

        glThread = new GlRenderThread();
        glThread.start();
    }

    @Override
    public void post(Runnable task) {
        if (glThread != null) {
            glThread.post(task);
        }
    }

    @Override
    public void decodeFrames(long[] pts) {
        // no data source
        if (innerDecoder == null) {
            // Without an inner decoder (before open, or after a drain destroyed it) or without a
            // GL thread, the request is dropped.
            return;
        }
        if (glThread == null) {
            return;
        }

        if (innerDecoder.isSeekable()) {
            return;
        }

        setPtsList(pts);

        Runnable read = new Runnable() {
            @Override
            public void run() {
                drainFrames(VideoFrameReaderAuto.this);
            }
        };
        // Reading happens on the GL thread, which owns the context that drainFrames makes current.
        glThread.post(read);
    }

    @Override
    public void rewind() {
        if (innerDecoder != null) {
            running = true;
            // Only moves the decoder to offset 0 and sets eof; the loop in drainFrames sees eof,
            // refills ptsList from sortedPts and restarts from the first timestamp.
            innerDecoder.setLooping(true);
            innerDecoder.setOffset(0);
            innerDecoder.setLooping(false);
            eof = true;
        }
    }

    /**
     * 在 GL 线程中按时间戳逐帧读取
     */
    static void drainFrames(VideoFrameReaderAuto reader) {
        int count = reader.sortedPts.size();
        VideoFrame frame = null;

        if (reader.innerDecoder == null) {
            return;
        }

        // If the strategy has no PTS info yet, it is loaded from the path here, synchronously on
        // the GL thread, before the decoder is opened.
        if (!reader.innerDecoder.isStrategyReady()) {
            String ptsFile = reader.ptsPath;
            if (!TextUtils.isEmpty(ptsFile)) {
                LogUtils.i("VideoFrameReaderAuto", "mInnerDecoder.NOT hasPtsInfo");
                VideoPtsInfo info = app.helpers.AppHelpers.getVideoPtsInfo(ptsFile);
                if (info != null) {
                    if (reader.innerDecoder != null) {
                        reader.innerDecoder.setPtsInfo(info);
                    }
                }
            }
        }

        if (reader.glThread != null) {
            // The GL context is made current before open, again before every seek and before
            // close, so texture work by the decoder has a context.
            reader.glThread.makeCurrent();
        }

        if (reader.innerDecoder != null) {
            reader.innerDecoder.open();
        }

        float[] matrix = new float[16];
        for (int i = 0; i < count; i++) {
            // Cancellation stops the loop and clears the pending list, so the remaining timestamps
            // are not delivered.
            if (reader.canceled || reader.innerDecoder.isSeekable()) {
                reader.ptsList.clear();
                break;
            }

            reader.glThread.makeCurrent();
            // EOF
            if (reader.eof) {
                LogUtils.i("VideoFrameReaderAuto", "release cost video start rewind");
                reader.ptsList.clear();
                reader.ptsList.addAll(reader.sortedPts);
                reader.eof = false;
                i = 0;
            }

            long time = reader.sortedPts.get(i);
            // Each frame is fetched by seeking to its timestamp, flushing, and then reading one
            // frame.
            reader.innerDecoder.seek(time);
            reader.innerDecoder.flush();
            frame = reader.innerDecoder.readFrame();

            // A null frame is delivered as it is, with no matrix.
            if (frame != null && reader.innerDecoder.getSurfaceTextureHandle() != null) {
                reader.innerDecoder.getSurfaceTextureHandle().getTransformMatrix(matrix);
                frame.setTransformMatrix(matrix);
            }

            // NV12 帧经纹理重新读取数据
            if (frame != null && (reader.renderMode == 3) && frame.isExternalTexture()) {
                VideoInfo videoInfo = reader.videoInfo;
                // 宽高要8字节对齐
                int width = (videoInfo.width / 8) * 8;
                int height = (videoInfo.height / 8) * 8;

                if (reader.frameConverter == null) {
                    reader.frameConverter = new FrameExtractor();
                }

                byte[] data =
                    reader.frameConverter.readFrame(frame.getTextureId(), width, height);

                VideoFrame frameNew = new VideoFrame(width, height, 3);

                frameNew.setTimestamp(frame.getTimestamp());
                frameNew.setStride(frame.getStride());
                frameNew.setData(data);
                // The read-back frame takes its timestamp and stride from the texture frame and is
                // marked eof.
                frameNew.setEof(true);
                frame = frameNew;
            }

            // The frame is flagged as key frame only when removing its timestamp empties ptsList;
            // for example, with timestamps 0, 40 and 80 read in that order, only the frame at 80
            // is flagged.
            reader.ptsList.remove(time);
            if (frame != null) {
                frame.setKeyFrame(reader.ptsList.isEmpty());
            }

            ResultListener listener = reader.loadListener;
            if (listener != null) {
                listener.deliver(reader, frame);
            }
        }

        if (reader.glThread != null) {
            reader.glThread.makeCurrent();
        }

        if (reader.innerDecoder != null) {
            reader.innerDecoder.close();
        }
        if (reader.frameConverter != null) {
            reader.frameConverter.release();
        }
        // Every drain ends by destroying the inner decoder and dropping it, so a later
        // decodeFrames call needs a new open.
        reader.innerDecoder.destroy();
        reader.innerDecoder = null;
        // Clearing running lets open be called again.
        reader.running = false;
    }
}
