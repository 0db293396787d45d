/*
 * Reads compressed samples from a media file through a native demuxer. One Packet is reused for
 * every read. readSample lends the caller's buffer to that packet, lets native code fill it and
 * returns the packet's size. getDuration and getTrackCount read the pts and type of that same
 * packet.
 */
package com.cydelor.codecsdk.ffmpeg.demuxer;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.codec.MediaReader;

import java.nio.ByteBuffer;

public class MediaDemuxerFF implements MediaReader {

    private final NativeDemuxerHandle demuxer = new NativeDemuxerHandle();
    private final Packet              packet;

    public MediaDemuxerFF(Context context) {
        demuxer.init(context.getApplicationContext());
        packet = new Packet();
    }

    @Override
    public long getDuration() {
        return packet.getPts();
    }

    @Override
    public boolean open(String path) {
        return demuxer != null && demuxer.open(path);
    }

    @Override
    public int getTrackCount() {
        return packet.getType();
    }

    @Override
    public int readSample(ByteBuffer buffer, int maxSize) {
        if (demuxer != null) {
            // The caller's buffer is locked into the packet only while the native read runs; the
            // size returned is the one the packet holds after unlocking.
            packet.lockBuffer(buffer, maxSize);
            demuxer.readSample(packet);
            packet.unLockBuffer();
            return packet.getSize();
        }
        return -1;
    }

    @Override
    public void destroy() {
        if (demuxer != null) {
            demuxer.release();
        }
    }

    @Override
    public void seekTo(long seekPositionUs) {
        if (demuxer != null) {
            demuxer.seek(seekPositionUs);
        }
    }

}
