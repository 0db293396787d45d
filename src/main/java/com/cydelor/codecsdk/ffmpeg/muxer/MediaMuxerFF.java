/*
 * Writes packets into an output file through a native ffmpeg muxer. setOutput creates and prepares
 * the native muxer, and the add-track methods register streams and store their indexes. start
 * begins muxing, writeSample routes each packet to the track that matches its type, and stop or
 * release ends it. Before setOutput, the track, start and write steps do nothing. Failures are
 * reported through notifyError, and a failed track add, stop or release sets stopped, so later
 * start and writeSample calls return early.
 */
package com.cydelor.codecsdk.ffmpeg.muxer;

import android.content.Context;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.codec.Muxer;
import com.cydelor.codecsdk.base.errors.MuxerErrors;
import com.cydelor.common.utils.LogUtils;

public final class MediaMuxerFF extends Muxer {

    private NativeMuxerHandle muxer;

    public MediaMuxerFF(Context context) {
        super(context);
    }

    @Override
    protected void addAudioTrack(TrackInfo info) {
        if (muxer != null) {
            // An index rejected by isValidIndex reports an error and sets stopped, so start and
            // writeSample then do nothing.
            audioTrackIndex = muxer.addStream(info);
            if (!isValidIndex(audioTrackIndex)) {
                notifyError(MuxerErrors.ffmpegMuxerAddTrack);
                stopped = true;
            }
        }
    }

    @Override
    protected void addVideoTrack(TrackInfo info) {
        if (muxer != null) {
            videoTrackIndex = muxer.addStream(info);
            if (!isValidIndex(videoTrackIndex)) {
                notifyError(MuxerErrors.ffmpegMuxerAddTrack);
                stopped = true;
            }
        }
    }

    @Override
    public void release() {
        stopped = true;
        if (muxer != null) {
            muxer.release();
        }
    }

    @Override
    public void setOutput(Uri uri) {
        String path = app.helpers.AppHelpers.getPath(context, uri);
        muxer = new NativeMuxerHandle(context);
        // A failed prepare is reported but does not set stopped, so later calls still reach the
        // native muxer.
        if (!muxer.prepare(path)) {
            notifyError(MuxerErrors.ffmpegMuxerPrepare);
        }
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        if (muxer != null && !muxer.start()) {
            notifyError(MuxerErrors.ffmpegMuxerStart);
        }
    }

    @Override
    public void stop() {
        // Does the same as release; releasing twice does nothing more because the native handle is
        // zeroed the first time.
        stopped = true;
        if (muxer != null) {
            muxer.release();
        }
    }

    @Override
    public void writeSample(Packet packet) {
        if (stopped || muxer == null) {
            return;
        }
        // A packet whose type maps to no valid track is logged and skipped instead of being
        // written.
        int index = getTrackIndex(packet.getType());
        if (isValidIndex(index)) {
            if (!muxer.writePacket(index, packet)) {
                notifyError(MuxerErrors.ffmpegMuxerWrite);
            }
        } else {
            LogUtils.e("VideoMuxerFF2", "track is inValid!");
        }
    }

}
