/*
 * Abstract container writer that EncodeController feeds. setOutput and addTrack come before start,
 * writeSample appends each encoded packet, and stop and release follow. addTrack routes track type
 * 2 to addVideoTrack and type 1 to addAudioTrack. It throws IllegalStateException for a second
 * track of a type once a subclass has moved that index away from -1. Errors go to the
 * MuxerListener unless stopped is set.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.listener.ResultCallback;

public abstract class Muxer {

    protected Context context;

    protected volatile boolean stopped;
    /**
     * -1 means no track of that type; getTrackIndex and isValidIndex both depend on it.
     */
    protected int videoTrackIndex = -1, audioTrackIndex = -1;

    private MuxerListener listener;

    public Muxer(Context context) {
        this.context = context.getApplicationContext();
    }

    public final void addTrack(final TrackInfo trackInfo) {
        // A type other than 2 or 1 is ignored without error.
        if (trackInfo.type == 2) {
            if (videoTrackIndex != -1) {
                throw new IllegalStateException("videoTrack is exist!");
            }
            addVideoTrack(trackInfo);
        } else if (trackInfo.type == 1) {
            if (audioTrackIndex != -1) {
                throw new IllegalStateException("audioTrack is exist!");
            }
            addAudioTrack(trackInfo);
        }
    }

    protected int getTrackIndex(final int type) {
        if (type == 1) {
            return audioTrackIndex;
        }
        if (type == 2) {
            return videoTrackIndex;
        }
        // Unknown types give -1, which isValidIndex rejects.
        return -1;
    }

    protected boolean isValidIndex(final int idx) {
        return idx != -1;
    }

    protected void notifyError(CodecError error) {
        // Errors are dropped once stopped is set or when no listener is registered.
        if (listener != null && !stopped) {
            listener.onError(this, error);
        }
    }

    public abstract void setOutput(Uri uri);

    public void setListener(MuxerListener l) {
        this.listener = l;
    }

    // region Muxer Operations
    public abstract void start();

    protected abstract void addVideoTrack(TrackInfo trackInfo);

    protected abstract void addAudioTrack(TrackInfo trackInfo);

    public abstract void writeSample(Packet packet);

    public abstract void stop();

    public abstract void release();
    // endregion

    public interface MuxerListener extends ResultCallback<Muxer> {
    }
}
