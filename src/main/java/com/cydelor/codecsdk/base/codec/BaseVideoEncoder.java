/*
 * Abstract base for video encoders. Subclasses implement prepare, encodeFrame, stop and release.
 * The base keeps the encode param, a TrackInfo created with type 2, a cancel flag, and observer
 * notifications that do nothing once the observable is gone. Output packets and errors go to
 * listeners through dispatchPacket and dispatchError.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.listener.ResultCallback;
import com.cydelor.codecsdk.base.observable.CodecListener;
import com.cydelor.codecsdk.base.observable.ObserverHolder;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.base.observable.ManagedCodec;

public abstract class BaseVideoEncoder extends ObserverHolder implements ManagedCodec {
    protected EncodeParam encodeParam;
    protected final TrackInfo trackInfo;
    protected final Context appContext;
    /**
     * Whether the task has been canceled or not
     * The default value is false.
     */
    protected volatile boolean canceled;
    protected ErrorListener errorListener;
    protected PacketListener packetListener;

    public abstract boolean prepare(EncodeParam param);

    /**
     * Release the encoder; later frames are refused.
     */
    public abstract void release();

    /**
     * Stop encoding process.
     */
    public abstract void stop();

    public abstract boolean encodeFrame(VideoFrame frame);

    public BaseVideoEncoder(Context context) {
        this.appContext = context.getApplicationContext();
        // The track type is fixed at 2 for every video encoder.
        this.trackInfo = new TrackInfo(2);
    }

    @Override
    public void addListener(CodecListener listener) {
        if (observable != null && listener != null) {
            observable.addObserver(listener);
        }
    }

    @Override
    public void notifyStart() {
        if (observable != null) {
            observable.notifyStarted();
        }
    }

    @Override
    public void notifyStop() {
        if (observable != null) {
            observable.notifyStopped();
        }
    }

    /**
     * Nulls the observable, so later addListener, notifyStart and notifyStop calls do nothing.
     */
    @Override
    public void clearObservers() {
        if (observable != null) {
            observable.deleteObservers();
        }
        observable = null;
    }

    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    protected void dispatchError(CodecError status) {
        // Errors are dropped after cancel; errorListener must be a VideoEncoderErrorAdapter or the cast
        // throws.
        if (errorListener != null && !canceled) {
            ((VideoEncoderErrorAdapter) errorListener).onError(this, status);
        }
    }

    protected void dispatchPacket(Packet packet) {
        // Packets are dropped after cancel; packetListener must be a VideoEncoderPacketAdapter or the
        // cast throws.
        if (packetListener != null && !canceled) {
            ((VideoEncoderPacketAdapter) packetListener).onPacket(this, packet);
        }
    }

    /**
     * Get the estimated bitrate of a video.
     */
    protected int estimateBitrate(int width, int height) {
        // Example: 1280x720 gives 1280*720*4.5/1048576 = 3.955, kept, so the result is
        // 3.955*1.1*1048576 = 4561920. For 640x480 the value 1.318 is under 3, so 3.8 is used
        // instead, about 4.38 million.
        float bpp = width * height * 4.5f / 1024.0f / 1024.0f;
        if (bpp < 3.0f) {
            bpp = 3.8f;
        }
        return (int) (bpp * 1.1f * 1024.0f * 1024.0f);
    }

    public interface PacketListener {
    }

    public interface ErrorListener extends ResultCallback<BaseVideoEncoder> {
    }
}
