/*
 * Writes encoded audio and video packets to an MPEG-4 file through Android's MediaMuxer. The
 * add*Track calls only keep each TrackInfo, and start only allows writing. writeSample builds the
 * real muxer once every added track has its csd0, and writes any packets copied into pending
 * before that ahead of the current one. Setup failures are logged, reported through notifyError
 * and set stopped, after which writeSample does nothing.
 */
package com.cydelor.codecsdk.mediacodec.muxer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.codec.Muxer;
import com.cydelor.codecsdk.base.errors.MuxerErrors;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * MP4 muxer over MediaMuxer. Tracks are added before a MediaCodec encoder has produced its codec
 * config, so the MediaMuxer is opened at the first packet for which every added track has its
 * csd; packets before that are kept as copies and written first.
 */
public final class MediaMuxerMC extends Muxer {

    private static final String TAG = "MediaMuxerMC";

    private String path;
    private MediaMuxer muxer;
    private TrackInfo videoTrack;
    private TrackInfo audioTrack;
    private boolean started;
    /**
     * Copies of packets that arrived while a track still lacked csd0, in arrival order; they are
     * cleared once written or on release.
     */
    private final List<Packet> pending = new ArrayList<>();
    /**
     * One BufferInfo is reused for every write and refilled from each packet just before
     * writeSampleData.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public MediaMuxerMC(Context context) {
        super(context);
    }

    @Override
    public void setOutput(Uri uri) {
        // open hands this path to MediaMuxer, so it must be set before the first packet can be
        // written.
        path = app.helpers.AppHelpers.getPath(context, uri);
    }

    @Override
    protected void addVideoTrack(TrackInfo trackInfo) {
        videoTrack = trackInfo;
    }

    @Override
    protected void addAudioTrack(TrackInfo trackInfo) {
        audioTrack = trackInfo;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void writeSample(Packet packet) {
        if (stopped || !started) {
            return;
        }
        // open is retried on every packet until it succeeds; if setup failed, stopped is already
        // set, so later calls return at the check above.
        if (muxer == null && !open()) {
            Packet copy = new Packet(packet.getType(), packet.getSize());
            // A duplicate has its own position and limit, so narrowing it to offset..offset+size
            // copies just the payload and leaves the caller's buffer alone; flip then makes the
            // copy readable from 0 to size.
            ByteBuffer source = packet.getBuffer().duplicate();
            source.position(packet.getOffset());
            source.limit(packet.getOffset() + packet.getSize());
            copy.getBuffer().put(source).flip();
            copy.setSize(packet.getSize());
            copy.setPts(packet.getPts());
            copy.setFlag(packet.getFlag());
            pending.add(copy);
            return;
        }
        // Held packets go first so the file keeps the order in which packets arrived.
        for (Packet copy : pending) {
            write(copy);
        }
        pending.clear();
        write(packet);
    }

    private boolean open() {
        // An added track without csd0 blocks opening, while a track that was never added is
        // skipped, so a file with only audio or only video can still open.
        if ((videoTrack != null && videoTrack.csd0 == null) || (audioTrack != null && audioTrack.csd0 == null)) {
            return false;
        }
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare: " + e);
            notifyError(MuxerErrors.mediaMuxerPrepare);
            stopped = true;
            return false;
        }
        try {
            if (videoTrack != null) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoTrack.width, videoTrack.height);
                // csd-1 is the part of extraData after the first csd0.remaining() bytes; with 30
                // bytes of extraData and 18 of csd0, it covers bytes 18 to 29. Duplicating leaves
                // csd0's own position untouched.
                ByteBuffer sps = videoTrack.csd0.duplicate();
                format.setByteBuffer("csd-0", sps);
                format.setByteBuffer("csd-1", ByteBuffer.wrap(videoTrack.extraData, sps.remaining(),
                        videoTrack.extraData.length - sps.remaining()));
                videoTrackIndex = muxer.addTrack(format);
            }
            if (audioTrack != null) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioTrack.sampleRate, audioTrack.channels);
                format.setByteBuffer("csd-0", audioTrack.csd0.duplicate());
                format.setInteger(MediaFormat.KEY_BIT_RATE, audioTrack.bitrate);
                audioTrackIndex = muxer.addTrack(format);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "addTrack: " + e);
            notifyError(MuxerErrors.mediaMuxerAddTrack);
            stopped = true;
            return false;
        }
        try {
            muxer.start();
        } catch (Exception e) {
            LogUtils.e(TAG, "start: " + e);
            notifyError(MuxerErrors.mediaMuxerStart);
            stopped = true;
            return false;
        }
        return true;
    }

    private void write(Packet packet) {
        int index = getTrackIndex(packet.getType());
        if (!isValidIndex(index) || stopped) {
            return;
        }
        // Only the key-frame bit of the packet flag reaches MediaMuxer.
        info.set(packet.getOffset(), packet.getSize(), packet.getPts(), packet.getFlag() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
        try {
            muxer.writeSampleData(index, packet.getBuffer(), info);
        } catch (Exception e) {
            LogUtils.e(TAG, "write: " + e);
            // A failed write does not set stopped, so later packets are still tried.
            notifyError(MuxerErrors.mediaMuxerWrite);
        }
    }

    @Override
    public void stop() {
        // A non-null muxer with stopped unset was started, since every failure in open sets
        // stopped; stopped is set either way so writeSample stops accepting packets.
        if (muxer != null && !stopped) {
            try {
                muxer.stop();
            } catch (Exception e) {
                LogUtils.e(TAG, "stop: " + e);
            }
        }
        stopped = true;
    }

    @Override
    public void release() {
        stopped = true;
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        pending.clear();
    }
}
