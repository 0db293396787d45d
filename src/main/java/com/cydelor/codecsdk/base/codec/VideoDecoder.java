/*
 * Abstract base for video decoders that holds shared configuration and routes results to
 * listeners. Subclasses implement setDataSource, seek and readFrame, and override the no-op hooks
 * open, close, flush and destroy. Frames reach the frame listener synchronously. Errors reach the
 * error listener, and every error except the mediaCodecVideoFallback one also reaches the
 * callback. Pts changes and postEvent events reach the callback on the main thread. A
 * VideoPtsManager built here feeds the DecodeStrategy, so setPtsInfo and setStrategyMode configure
 * the same pair.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.codecsdk.base.listener.CodecListener;
import com.cydelor.codecsdk.base.listener.ResultCallback;
import com.cydelor.codecsdk.base.listener.ResultListener;
import com.cydelor.codecsdk.base.observable.ObserverHolder;
import com.cydelor.codecsdk.base.render.TaskQueue;
import com.cydelor.codecsdk.base.strategy.DecodeStrategy;
import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.codecsdk.base.strategy.VideoPtsManager;
import com.cydelor.codecsdk.base.thread.handler.HandlerQueue;
import com.cydelor.codecsdk.base.observable.ManagedCodec;
import com.cydelor.common.utils.LogUtils;

public abstract class VideoDecoder extends ObserverHolder implements ManagedCodec {

    protected Context context;
    protected Uri uri;
    protected VideoInfo videoInfo = new VideoInfo();
    protected boolean hardwareDecode = false;

    /**
     * decoderType is only returned by getDecoderType; mode defaults to 0 and is only stored by
     * setMode here.
     */
    protected int decoderType, mode = 0;

    /**
     * Empty array used as a monitor object; being final, every holder synchronises on the same
     * instance.
     */
    protected final byte[] lock = new byte[0];

    /**
     * Volatile so a change made on one thread is seen by others without locking.
     */
    protected volatile boolean released;
    protected volatile boolean prepared = false;
    protected volatile boolean seeking;
    protected volatile boolean paused;
    /**
     * Returned by getState; this class never changes it from 0.
     */
    protected volatile int state = 0;

    /**
     * Defaults are: frames may be dropped, 5 frames per second, and a queue of 4; setFrameRate
     * keeps the rate within 1 to 25.
     */
    protected boolean dropFrames = true;
    protected int frameRate = 5;
    protected int queueSize = 4;
    protected volatile long currentPts;

    protected SurfaceTexture surfaceTexture;

    protected VideoDecoderListener errorListener;
    protected VideoFrameListener frameListener;

    protected VideoDecoderCallback callback;
    /**
     * Both are final and built in the constructor, with the strategy created from this manager.
     */
    protected final VideoPtsManager ptsManager;
    protected final DecodeStrategy decodeStrategy;

    /**
     * decodeQueue and renderer are held for subclasses; renderer is filled by setRenderer.
     */
    protected HandlerQueue decodeQueue;
    protected Handler handler;
    protected TaskQueue renderer;



    public VideoDecoder(Context context) {
        this.context = context.getApplicationContext();
        // Main-looper handler through which postEvent and notifyPts deliver callbacks.
        this.handler = new Handler(Looper.getMainLooper());

        ptsManager = new VideoPtsManager();
        decodeStrategy = DecodeStrategy.create(ptsManager);
    }


    /**
     * Defers dispatchEvent to the main thread; arg widens from int to long on the way.
     */
    protected void postEvent(final String tag, final int event, final int arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(tag, event, arg);
            }
        });
    }

    public void setHardwareDecode(boolean hardwareDecode) {
        this.hardwareDecode = hardwareDecode;
    }

    /**
     * Clamps to 1..25: 0 becomes 1, 30 becomes 25, and 12 stays 12.
     */
    public void setFrameRate(int rate) {
        frameRate = Math.max(1, rate);
        frameRate = Math.min(frameRate, 25);
    }

    public void setCallback(VideoDecoderCallback cb) {
        this.callback = cb;
    }

    public void setErrorListener(VideoDecoderListener l) {
        this.errorListener = l;
    }

    public void setFrameListener(VideoFrameListener l) {
        this.frameListener = l;
    }

    public void setPtsInfo(VideoPtsInfo ptsInfo) {
        ptsManager.setPtsInfo(ptsInfo);
    }

    public void setRenderer(TaskQueue renderer) {
        this.renderer = renderer;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStrategyMode(int strategyMode) {
        // Changes the mode on the DecodeStrategy built from this decoder's pts manager.
        decodeStrategy.setStrategyMode(strategyMode);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setDropFrames(boolean drop) {
        dropFrames = drop;
    }

    public int getDecoderType() {
        return decoderType;
    }

    public int getState() {
        return state;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * False until the pts info held by the pts manager is valid.
     */
    public boolean isStrategyReady() {
        if (ptsManager != null) {
            return ptsManager.hasValidPts();
        }
        return false;
    }

    // region Abstract Methods
    public void setLooping(boolean loop) {
    }

    /**
     * Defaults: not seekable, zero duration and no surface texture handle, unless a subclass
     * overrides them.
     */
    public boolean isSeekable() {
        return false;
    }

    public abstract void setDataSource(Uri uri);

    public void setOffset(long timeUs) {
        // Override if needed
    }

    public abstract void seek(long timeUS);

    public abstract VideoFrame readFrame();

    protected long getDurationUs() {
        return 0L;
    }

    public SurfaceTexture getSurfaceTextureHandle() {
        return null;
    }
    // endregion

    protected void dispatchEvent(String location, int what, long arg) {
        // Only what 1, sent to onComplete, and what 7, sent to onProgress with arg, are handled;
        // any other code, or a null callback, drops the event.
        if (callback != null) {
            if (what == 1) {
                LogUtils.d(location, "lifecycle-onDecodeInitFinish, self: " + hashCode());
                callback.onComplete(this);
            } else if (what == 7) {
                callback.onProgress(this, arg);
            }
        }
    }

    protected void notifyError(CodecError error) {
        if (errorListener != null) {
            errorListener.onError(this, error);
        }

        // The error listener gets every error; the callback skips the mediaCodecVideoFallback
        // code, so only errorListener sees that one.
        if (callback != null && error.code != DecoderErrors.mediaCodecVideoFallback.code) {
            LogUtils.d("IVideoDecoder", "onDecodeError handleErrorCallback: " + error.message + " " + callback);
            callback.onError(this, error);
        }
    }

    protected void notifyFrame(VideoFrame frame) {
        // Delivered on the caller's thread, unlike pts changes, which are posted.
        if (frameListener != null) {
            frameListener.deliver(this, frame);
        }
    }

    protected void notifyPts(final long pts) {
        // callback is read when the runnable runs on the main thread, so a callback cleared in
        // between receives nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPtsChanged(VideoDecoder.this, pts);
                }
            }
        });
    }

    /**
     * Lifecycle hooks do nothing by default; subclasses override the ones they need.
     */
    public void open() {
        // doNothing
    }

    /**
     * Tear-down; subclasses release their resources here.
     */
    public void destroy() {
        // doNothing
    }

    public void close() {
        // doNothing
    }

    public void flush() {
        // doNothing
    }

    /**
     * These types narrow the shared generic listeners; only VideoDecoderCallback adds a method,
     * onPtsChanged, which notifyPts feeds.
     */
    public interface VideoDecoderListener extends ResultCallback<Object> {
    }

    public interface VideoFrameListener extends ResultListener<VideoDecoder> {
    }

    public interface VideoDecoderCallback extends CodecListener<VideoDecoder> {
        void onPtsChanged(VideoDecoder decoder, long pts);
    }

}
