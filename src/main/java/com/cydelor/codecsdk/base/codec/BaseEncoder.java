/*
 * Abstract base for audio encoders driven by EncodeController. init receives the encode
 * parameters, encodeFrame takes each AudioFrame, and stop ends encoding. Packets leave through
 * notifyPacket to the packet listener and errors through notifyError to the EncoderListener. Both
 * are suppressed once stopped is true. The trackInfo built here is what the controller registers
 * with the muxer.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.listener.ResultCallback;
import com.cydelor.codecsdk.base.param.EncodeParam;

public abstract class BaseEncoder {

    protected Context context;
    /**
     * Volatile so a stop made on one thread is seen on others; once it is true, notifyError and
     * notifyPacket deliver nothing.
     */
    protected volatile boolean stopped;
    protected volatile boolean finished;
    protected final TrackInfo trackInfo;
    protected byte[] buffer;

    protected PacketListener packetListener;
    private EncoderListener listener;

    public BaseEncoder(Context context) {
        this.context = context.getApplicationContext();
        // Fixed at construction; EncodeController reads this field directly and adds it to the
        // muxer as the audio track.
        trackInfo = new TrackInfo(1);
    }

    // region Interact with clients
    protected void notifyError(CodecError err) {
        if (listener != null && !stopped) {
            listener.onError(this, err);
        }
    }

    protected void notifyPacket(Packet packet) {
        if (packetListener != null && !stopped) {
            // PacketListener declares no callback, so packets are delivered through the adapter
            ((AudioEncoderPacketAdapter) packetListener).onPacket(this, packet);
        }
    }
    // endregion

    // region Getters && Setters
    public void setListener(EncoderListener l) {
        this.listener = l;
    }
    // endregion

    // region Abstract Methods
    public abstract void release();

    public abstract void init(EncodeParam param);

    public abstract boolean encodeFrame(AudioFrame frame);

    /**
     * Stop encoding
     */
    public abstract void stop();
    // endregion

    public interface EncoderListener extends ResultCallback<BaseEncoder> {
    }

    /**
     * Declares no method; notifyPacket needs the installed listener to be an
     * AudioEncoderPacketAdapter, which is what EncodeController installs.
     */
    public interface PacketListener {
    }
}
