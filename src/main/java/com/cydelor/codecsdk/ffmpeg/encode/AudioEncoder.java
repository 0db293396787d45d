/*
 * Encodes audio frames with a native FFmpeg encoder of type 1. init must run first: it creates the
 * encoder, registers a PacketReceiver whose callback, onPacket, passes each encoded packet to
 * notifyPacket, prepares the encoder, and fills trackInfo with codec config data. stop sets
 * `finished`, so later frames are refused; release sets `stopped` and frees the native encoder and
 * receiver.
 */
package com.cydelor.codecsdk.ffmpeg.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.codec.BaseEncoder;
import com.cydelor.codecsdk.base.errors.EncoderErrors;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.base.util.AudioFormatUtils;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;

/**
 * audio encoder based on FFmpeg
 */

public final class AudioEncoder extends BaseEncoder implements PacketReceiver.Callback {

    private PacketReceiver receiver;
    private NativeEncoderHandle encoder;

    public AudioEncoder(Context context) {
        super(context);
    }

    @Override
    public void onPacket(Packet packet) {
        notifyPacket(packet);
    }

    @Override
    public boolean encodeFrame(AudioFrame frame) {
        // Frames are refused once stop() or release() has run.
        if (stopped || finished) {
            return false;
        }
        LogUtils.d("AudioEncodeFF", "addAudioFrame: " + frame);
        boolean result = encoder.encode(frame.data);
        if (!result) {
            // A failed native encode is reported through notifyError.
            notifyError(EncoderErrors.ffmpegAudioAddFrame);
        }
        return true;
    }

    @Override
    public void release() {
        stopped = true;
        if (encoder != null) {
            encoder.release();
        }
        if (receiver != null) {
            receiver.destroy();
        }
    }

    @Override
    public void init(EncodeParam encodeParam) {
        encoder = new NativeEncoderHandle(context, 1);
        // Packets are copied into a 10000-byte buffer (pointer mode off).
        receiver = new PacketReceiver(1, 10000, false, this);
        encoder.registerReceiver(receiver);
        boolean result = encoder.prepare(encodeParam);
        if (!result) {
            notifyError(EncoderErrors.ffmpegAudioPrepare);
            return;
        }
        buffer = new byte[encoder.getExtraDataSize()];
        // The codec config is built from the sample rate and channel count and replaces the array
        // sized from the native extra data size.
        buffer = AudioFormatUtils.buildCsdData(
                1,
                encodeParam.audio.sampleRate, encodeParam.audio.channels);
        trackInfo.sampleRate = encodeParam.audio.sampleRate;
        trackInfo.channels = encodeParam.audio.channels;
        trackInfo.extraData = buffer;
        trackInfo.csd0 = ByteBuffer.wrap(buffer);
        trackInfo.bitrate = encodeParam.audio.bitrate;
    }

    @Override
    public void stop() {
        if (encoder != null) {
            // `finished` is set only when init created an encoder.
            finished = true;
            encoder.stop();
        }
    }
}
