package com.cydelor.codecsdk.mediacodec.encode;

import android.media.MediaCodec;

import com.cydelor.codecsdk.base.bean.Packet;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/** Drains a MediaCodec encoder's output into packets, for the audio and the video encoder alike. */
public final class CodecOutput {
    private CodecOutput() {}

    /**
     * Without end of stream only what is ready is taken; at the end the wait is bounded and the
     * end-of-stream packet is handed on last. onFormatChanged runs when the output format is known.
     */
    public static void drain(MediaCodec codec, MediaCodec.BufferInfo info, Packet packet, boolean endOfStream,
                      Consumer<Packet> sink, Runnable onFormatChanged) {
        // tries counts only empty waits at end of stream. 300 waits of 10 ms each bound the wait
        // to about 3 s.
        for (int tries = 0; tries < 300; ) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormatChanged.run();
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Codec config data is never sent on as a packet.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && buffer != null) {
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // The packet borrows the codec's buffer and is unlocked before the buffer goes
                    // back to the codec, so the sink must not keep it.
                    packet.lockBuffer(buffer, info.offset);
                    packet.setSize(info.size);
                    packet.setPts(info.presentationTimeUs);
                    // dts is set equal to pts.
                    packet.setDts(info.presentationTimeUs);
                    packet.setFlag(info.flags);
                    packet.setEof(false);
                    sink.accept(packet);
                    packet.unLockBuffer();
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream packet has size 0 and reuses the same packet object.
                    packet.setSize(0);
                    packet.setEof(true);
                    sink.accept(packet);
                    return;
                }
            }
        }
    }
}
