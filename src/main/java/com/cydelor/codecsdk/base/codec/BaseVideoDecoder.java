/*
 * Abstract base for video decoders. It holds video info, the requested timestamp lists, running,
 * cancel and EOF flags, listeners, and a main-looper handler for error delivery. Subclasses
 * implement open, decodeFrames, rewind, destroy and post. The base sorts the requested timestamps
 * and generates evenly spaced frame timestamps from frameRate and duration.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.listener.ResultListener;
import com.cydelor.codecsdk.base.observable.CodecListener;
import com.cydelor.codecsdk.base.observable.ObserverHolder;
import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.codecsdk.base.observable.ManagedCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseVideoDecoder extends ObserverHolder implements ManagedCodec {
    protected VideoInfo videoInfo = new VideoInfo();

    /**
     * After setPtsList both lists hold the same ascending values; ptsList is filled from
     * sortedPts.
     */
    protected final List<Long> ptsList = new ArrayList<>();
    protected final List<Long> sortedPts = new ArrayList<>();

    protected Context appContext;

    protected volatile boolean running;
    protected volatile boolean canceled;
    protected volatile boolean eof = false;

    /**
     * Decode error callback.
     */
    protected ErrorListener errorListener;
    protected LoadListener loadListener;
    protected Handler mainHandler;

    /**
     * The constructor always overwrites this default.
     */
    protected int renderMode = 3;

    protected VideoPtsInfo ptsInfo = new VideoPtsInfo();
    protected int strategyMode = 1;

    public abstract void open(Uri uri);
    public abstract void destroy();

    public abstract void rewind();

   /**
     * Decodes frames at the given timestamps.
     */
    public abstract void decodeFrames(long[] timeMs);

    public abstract void post(Runnable runnable);

    public void setLoadListener(LoadListener l) {
        loadListener = l;
    }

    public void setErrorListener(ErrorListener callback) {
        errorListener = callback;
    }

    protected void postError(final CodecError error) {
        // Posts to the main looper so onError runs on the UI thread whatever thread decoded.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(BaseVideoDecoder.this, error);
                }
            }
        });
    }

    public BaseVideoDecoder(Context context, int renderMode) {
        // Keeps the application context rather than the one passed in.
        appContext = context.getApplicationContext();
        this.renderMode = renderMode;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public void addListener(CodecListener listener) {
        // Does nothing when no observable is attached or the listener is null.
        if (observable != null && listener != null) {
            observable.addObserver(listener);
        }
    }

    /**
     * Both lists are cleared and refilled; duplicates are kept and the input array is not
     * modified. E.g. [300, 100, 200] yields [100, 200, 300] in both.
     */
    protected void setPtsList(long[] pts) {
        sortedPts.clear();
        ptsList.clear();
        for (long l : pts) {
            sortedPts.add(l);
        }
        Collections.sort(sortedPts);
        ptsList.addAll(sortedPts);
    }

    /**
     * Example: 25 fps, duration 1000: interval 40, sz 25, timestamps 0, 40 … 960, then 1000. For
     * duration 1010, sz is still 25 and the last entry is 1010. frameRate 0 makes the interval
     * infinite, sz 0, giving just [duration].
     */
    protected long[] computeFramePts() {
        float frameInterval = 1000f / videoInfo.frameRate;
        int sz = (int) (videoInfo.duration / frameInterval);
        long[] pts = new long[sz + 1];
        for (int i = 0; i < sz; i++) {
            pts[i] = (long) (i * frameInterval);
        }
        pts[sz] = videoInfo.duration;
        return pts;
    }

    public void cancel() {
        // Only sets the flag; subclasses decide where to check it.
        canceled = true;
    }

    public interface ErrorListener {
        void onError(BaseVideoDecoder decoder, CodecError error);
    }

    public interface LoadListener extends ResultListener<BaseVideoDecoder> {
    }
}
