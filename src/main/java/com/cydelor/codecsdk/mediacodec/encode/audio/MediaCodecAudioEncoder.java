/*
 * Turns PCM frames into AAC packets. init configures and starts the codec and fills the track
 * info. encodeFrame feeds each frame's bytes and drains whatever output is ready. stop queues an
 * empty end-of-stream input and drains until the end packet. Timestamps come from the count of
 * bytes queued so far, not from the frames, so input is taken as gap-free 16-bit PCM at the
 * configured rate and channel count. Output draining is shared with the video encoder through
 * CodecOutput.
 */
package com.cydelor.codecsdk.mediacodec.encode.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.codec.BaseEncoder;
import com.cydelor.codecsdk.base.errors.EncoderErrors;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.base.util.AudioFormatUtils;
import com.cydelor.codecsdk.mediacodec.encode.CodecOutput;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder over MediaCodec for 16-bit PCM frames; packets are type 1 with pts in
 * microseconds. release() releases, stop() ends the stream.
 */
public final class MediaCodecAudioEncoder extends BaseEncoder {

    private static final String TAG = "AudioEncoderMC";

    private MediaCodec codec;
    /**
     * Reused for every dequeue; CodecOutput reads size, offset, flags and pts from it after each
     * call.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * The same packet goes to the sink for every output buffer, its buffer locked only while the
     * sink runs.
     */
    private final Packet packet = new Packet(1, 0);
    private int bytesPerSecond;
    private long bytesQueued;

    public MediaCodecAudioEncoder(Context context) {
        super(context);
    }

    @Override
    public void init(EncodeParam param) {
        int sampleRate = param.audio.sampleRate;
        int channels = param.audio.channels;
        // Two bytes per sample per channel; for example, 44100 Hz stereo gives 176400 bytes per
        // second.
        bytesPerSecond = sampleRate * channels * 2;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.audio.bitrate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            LogUtils.e(TAG, "init: " + e);
            notifyError(EncoderErrors.mediaCodecPrepare);
            return;
        }
        // The codec-specific data is built here from rate and channels rather than read from the
        // codec's output format, which is why drain passes an empty format callback; extraData and
        // csd0 share this one array.
        buffer = AudioFormatUtils.buildCsdData(1, sampleRate, channels);
        trackInfo.sampleRate = sampleRate;
        trackInfo.channels = channels;
        trackInfo.bitrate = param.audio.bitrate;
        trackInfo.extraData = buffer;
        trackInfo.csd0 = ByteBuffer.wrap(buffer);
    }

    @Override
    public boolean encodeFrame(AudioFrame frame) {
        if (stopped || finished || codec == null) {
            return false;
        }
        try {
            int offset = 0;
            // A frame may be larger than one input buffer, so its bytes are split across as many
            // buffers as needed.
            while (offset < frame.data.length) {
                int index = codec.dequeueInputBuffer(10_000);
                // No input buffer came within 10 ms; draining output lets the codec free input
                // space before the next try.
                if (index < 0) {
                    drain(false);
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                int size = Math.min(input.remaining(), frame.data.length - offset);
                input.put(frame.data, offset, size);
                // Pts counts only the bytes queued before this slice; at 176400 bytes per second,
                // a slice that follows 4096 bytes gets 4096000000 / 176400 = 23219 us.
                codec.queueInputBuffer(index, 0, size, bytesQueued * 1_000_000L / bytesPerSecond, 0);
                bytesQueued += size;
                offset += size;
            }
            drain(false);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "encode: " + e);
            notifyError(EncoderErrors.mediaCodecProcess);
            return false;
        }
    }

    @Override
    public void stop() {
        if (codec == null || finished) {
            return;
        }
        // Set before ending the stream so encodeFrame refuses later frames and a second stop
        // returns at once.
        finished = true;
        try {
            int index;
            // The end-of-stream flag needs an input buffer of its own, so output is drained until
            // one frees up.
            while ((index = codec.dequeueInputBuffer(10_000)) < 0) {
                drain(false);
            }
            codec.queueInputBuffer(index, 0, 0, bytesQueued * 1_000_000L / bytesPerSecond,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Each try waits up to 10 ms, with at most 300 empty tries; the end-of-stream packet
            // is sent last.
            drain(true);
        } catch (Exception e) {
            LogUtils.e(TAG, "stop: " + e);
            notifyError(EncoderErrors.mediaCodecProcess);
        }
    }

    @Override
    public void release() {
        stopped = true;
        if (codec != null) {
            try {
                // Throws when the codec never started, as after a failed init; the codec is still
                // released below.
                codec.stop();
            } catch (Exception ignored) {
                // not started
            }
            codec.release();
            codec = null;
        }
    }

    private void drain(boolean endOfStream) {
        CodecOutput.drain(codec, info, packet, endOfStream, this::notifyPacket, () -> { });
    }
}
