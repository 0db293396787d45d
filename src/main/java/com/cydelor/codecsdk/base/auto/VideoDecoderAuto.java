/*
 * Wraps an inner VideoDecoder built by CodecFactory and acts as that decoder's callback, relaying
 * its events. Most setters store the value in the inherited field and also push it to the inner
 * decoder, so a decoder rebuilt later starts with the same settings. When the inner decoder fails
 * while decoderType is 1, the wrapper switches to 2, reports a fallback error and flags a rebuild.
 * The next seek then builds a new decoder and tears the old one down on the renderer queue.
 * setDataSource also posts the file path to the shared findPTS queue, whose listener loads PTS
 * info and feeds it back through setPtsInfo.
 */
package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.CommonErrors;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.render.TaskQueue;
import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueueManager;
import com.cydelor.common.utils.LogUtils;

import java.lang.ref.WeakReference;

/**
 * 解码器业务层，加入策略Shift decode
 */
class VideoDecoderAuto extends VideoDecoder implements VideoDecoder.VideoDecoderCallback {

    /**
     * Passed to CodecFactory as its third argument (6 decodes to a texture); VideoFrameReaderAuto
     * overwrites it with its own.
     */
    int renderMode = 6;
    /**
     * Set by the error listener when type 1 decoding fails and consumed by the next seek, which
     * rebuilds the inner decoder; volatile so the write is seen by whichever thread calls seek.
     */
    private volatile boolean needsRebuild = false;
    /**
     * Inner decoder that does the actual work; it is replaced on fallback and on each
     * setDataSource call.
     */
    private VideoDecoder decoder;

    /**
     * Runs on the findPTS queue: a message tagged 100 carries a file path, whose PTS info is
     * loaded and handed to the wrapper. The wrapper is held weakly so the listener does not keep a
     * dropped wrapper reachable, and a cleared reference simply drops the result.
     */
    private static final class PtsMessageListener implements HandlerQueue.MessageListener {

        private WeakReference<VideoDecoderAuto> decoderRef;

        public PtsMessageListener(WeakReference<VideoDecoderAuto> decoderRef) {
            this.decoderRef = decoderRef;
        }

        @Override
        public void onMessage(Message msg) {
            if (msg.what == 100) {
                VideoPtsInfo ptsInfo = app.helpers.AppHelpers.getVideoPtsInfo((String) msg.obj);
                if (ptsInfo != null && decoderRef != null) {
                    VideoDecoderAuto target = decoderRef.get();
                    if (target != null) {
                        target.setPtsInfo(ptsInfo);
                    }
                }
            }
        }
    }

    private HandlerQueue ptsQueue;

    /**
     * @param context 上下文
     * @param type    解码类型，1：硬解，2：软解
     */
    public VideoDecoderAuto(Context context, int type) {
        super(context);
        // Decoder type 1 is hardware and 2 is software.
        decoderType = type;
        ptsQueue = HandlerQueueManager.getInstance().obtainQueue("findPTS");
        ptsQueue.setMessageListener(new PtsMessageListener(new WeakReference<>(this)));
    }

    /**
     * 用配置参数创建解码器
     *
     * @return 解码器
     */
    private VideoDecoder createDecoder() {
        // State is set to 1 only on first creation; a rebuild from seek leaves the wrapper's state
        // alone, because the old decoder is still assigned at that point.
        if (decoder == null) {
            state = 1;
        }
        VideoDecoder dec = CodecFactory.createVideoDecoder(context, decoderType, renderMode);
        if (dec == null) {
            // A factory failure is reported whatever this wrapper's decoderType: no decoder exists
            // whose error listener could fall back.
            notifyError(CommonErrors.reflectError);
            return null;
        } else {
            decoder = dec;

            // 配置参数
            decoder.setFrameRate(frameRate);
            decoder.setStrategyMode(decodeStrategy.getStrategyMode());
            decoder.setHardwareDecode(hardwareDecode);
            decoder.setMode(mode);
            decoder.setPtsInfo(ptsManager.getPtsInfo());
            decoder.setRenderer(renderer);
            decoder.setFrameListener(frameListener);
            decoder.setCallback(this);
            decoder.setErrorListener(new VideoDecoderListener() {
                @Override
                public void onError(Object o, CodecError error) {
                    //  如果是硬解失败就切换为软解码
                    VideoDecoder codec = (VideoDecoder) o;
                    // Checks the wrapper's decoderType, not the failed codec's. The first failure
                    // under type 1 switches to 2 and schedules a rebuild; this class never sets 1
                    // again, so any later failure is passed through as it is.
                    if (decoderType == 1) {
                        decoderType = 2;
                        // 加入策略：Shift decode
                        needsRebuild = true;

                        if (errorListener != null) {
                            CodecError e = DecoderErrors.mediaCodecVideoFallback;
                            errorListener.onError(VideoDecoderAuto.this, e);
                            LogUtils.d("VideoDecoderAuto",
                                "shift decode codec\u7b56\u7565\uff1a\u9884\u89c8\uff0c\u786c\u89e3\u5931\u8d25\uff0c\u8f6c\u8f6f\u89e3");
                        }

                        // A failed codec in state 0 triggers seek(0) at once, which rebuilds and
                        // seeks the new decoder to the start; in any other state the rebuild waits
                        // for the caller's next seek.
                        if (codec != null && codec.getState() == 0) {
                            seek(0);
                        }
                    } else {
                        //  其他情况直接回调出错
                        if (errorListener != null) {
                            errorListener
                                .onError(VideoDecoderAuto.this, error);
                        }
                    }
                }
            });
            decoder.setDropFrames(dropFrames);
            decoder.setSurfaceTexture(surfaceTexture);
            decoder.setDataSource(uri);
        }
        return decoder;
    }

    @Override
    public void setLooping(boolean isLooping) {
        // Looping and offset are only forwarded, not stored, so createDecoder does not apply them
        // to a rebuilt decoder.
        if (decoder != null) {
            decoder.setLooping(isLooping);
        }
    }

    @Override
    public void setDataSource(Uri uri) {
        this.uri = uri;
        // Creates a new inner decoder on each call. When the uri resolves to a path and no valid
        // PTS is known yet, it also queues the path so PTS info is loaded on the findPTS queue and
        // delivered later through setPtsInfo.
        createDecoder();

        String dataSource = app.helpers.AppHelpers.getPath(context, uri);
        if (!TextUtils.isEmpty(dataSource) && !ptsManager.hasValidPts()) {
            Message msg = Message.obtain();
            msg.what = 100;
            msg.obj = dataSource;
            ptsQueue.sendMessage(msg);
        }
    }

    @Override
    public void setOffset(long offset) {
        if (decoder != null) {
            decoder.setOffset(offset);
        }
    }

    @Override
    public void setHardwareDecode(boolean hardwareDecode) {
        // Each of these setters keeps the value in the inherited field for later rebuilds, and
        // also pushes it to the current inner decoder if there is one.
        super.setHardwareDecode(hardwareDecode);
        if (decoder != null) {
            decoder.setHardwareDecode(hardwareDecode);
        }
    }

    @Override
    public void setFrameRate(int frameRate) {
        super.setFrameRate(frameRate);
        if (decoder != null) {
            decoder.setFrameRate(frameRate);
        }
    }

    @Override
    public void setFrameListener(VideoFrameListener frameListener) {
        super.setFrameListener(frameListener);
        if (decoder != null) {
            decoder.setFrameListener(frameListener);
        }
    }

    @Override
    public void setPtsInfo(VideoPtsInfo ptsInfo) {
        super.setPtsInfo(ptsInfo);
        if (decoder != null) {
            decoder.setPtsInfo(ptsInfo);
        }
    }

    @Override
    public void setRenderer(TaskQueue renderer) {
        super.setRenderer(renderer);
        if (decoder != null) {
            decoder.setRenderer(renderer);
        }
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        if (decoder != null) {
            decoder.setMode(mode);
        }
    }

    @Override
    public void setStrategyMode(int strategyMode) {
        super.setStrategyMode(strategyMode);
        if (decoder != null) {
            decoder.setStrategyMode(strategyMode);
        }
    }

    @Override
    public void onError(VideoDecoder decoder, CodecError error) {
        LogUtils.e("VideoDecoderAuto", "onDecodeError: " + error.message);
        // Errors from a decoder whose decoderType is 1 are not reported here; the error listener
        // set in createDecoder handles that case.
        if (decoder.getDecoderType() != 1) {
            notifyError(error);
        }
    }

    @Override
    public void onComplete(VideoDecoder decoder) {
        dispatchEvent("VideoDecoderAuto", 1, 0L);
    }

    @Override
    public void onPtsChanged(VideoDecoder decoder, long time) {
        // The inner decoder, not this wrapper, is passed on as the source.
        if (callback != null) {
            callback.onPtsChanged(decoder, time);
        }
    }

    @Override
    public void onProgress(VideoDecoder decoder, float progress) {
        // The float progress is truncated for the event, so 42.7 is sent as 42.
        dispatchEvent("VideoDecoderAuto", 7, (long) progress);
    }

    @Override
    public void seek(long timestamp) {
        // The flag is cleared first, so only one rebuild follows each fallback.
        if (needsRebuild) {
            needsRebuild = false;

            int decoderState = 0;
            final VideoDecoder recycle;
            if (decoder != null) {
                decoderState = decoder.getState();
                recycle = decoder;
            } else {
                recycle = null;
            }

            // Shift decode: start codec
            decoder = createDecoder();

            if (recycle != null) {
                // Closes and destroys the old decoder, then clears its listeners, callback and
                // renderer so it can no longer call into this wrapper.
                Runnable destroy = new Runnable() {
                    @Override
                    public void run() {
                        recycle.close();
                        long time1 = System.currentTimeMillis();
                        recycle.destroy();
                        long time2 = System.currentTimeMillis();
                        recycle.setFrameListener(null);
                        recycle.setErrorListener(null);
                        recycle.setCallback(null);
                        recycle.setRenderer(null);
                        LogUtils.d("VideoDecoderAuto",
                            "shift decode codec\u7b56\u7565\uff1a\u9500\u6bc1\u786c\u89e3\u7801\u5668,costTime: " + (time2
                                - time1));
                    }
                };

                // Teardown goes onto the renderer's queue when there is one; otherwise it runs
                // right away on the calling thread.
                if (renderer != null) {
                    renderer.post(destroy);
                } else {
                    destroy.run();
                }
            }

            long time1 = System.currentTimeMillis();
            LogUtils.d("VideoDecoderAuto",
                "shift decode \u5f00\u59cbseek\u5230 ,time: " + timestamp);
            if (decoder != null) {
                decoder.seek(timestamp);
            }
            long time2 = System.currentTimeMillis();
            LogUtils.d("VideoDecoderAuto",
                "\u7b56\u7565 shift decode seek cost time: " + (time2 - time1));
            LogUtils.d("VideoDecoderAuto", "shift decode last status: " + decoderState);
            return;
        }

        if (decoder != null) {
            decoder.seek(timestamp);
        }
    }

    @Override
    public void destroy() {
        if (ptsQueue != null) {
            long time1 = System.currentTimeMillis();
            // The queue is finished and then nulled, so a second destroy skips this block.
            ptsQueue.finishTaskDefault();
            ptsQueue = null;
            long time2 = System.currentTimeMillis();
            LogUtils.v("VideoDecoderAuto",
                "auto destroy cost: " + (time2 - time1));
        }
        if (decoder != null) {
            decoder.destroy();
            decoder = null;
        }
        renderer = null;
        // After destroy, getState reports 5, which is the wrapper's own state rather than the
        // inner decoder's.
        state = 5;
    }

    @Override
    public VideoFrame readFrame() {
        if (decoder != null) {
            return decoder.readFrame();
        }
        return null;
    }

    @Override
    public int getState() {
        // Returns the wrapper's own state field; the inner decoder's state is not consulted.
        return state;
    }

    @Override
    public SurfaceTexture getSurfaceTextureHandle() {
        if (decoder != null) {
            return decoder.getSurfaceTextureHandle();
        }
        return null;
    }

    @Override
    public VideoInfo getVideoInfo() {
        if (decoder != null) {
            return decoder.getVideoInfo();
        }
        // With no inner decoder, the inherited video info is returned.
        return super.getVideoInfo();
    }

    @Override
    public void open() {
        if (decoder != null) {
            decoder.open();
        }
    }

    @Override
    public void close() {
        if (decoder != null) {
            decoder.close();
        }
    }

    @Override
    public void flush() {
        if (decoder != null) {
            decoder.flush();
        }
    }
}
