/*
 * Encodes raw video frames with a native FFmpeg encoder of type 2. prepare must run first: it
 * normalizes the parameters, creates the encoder, registers a PacketReceiver in pointer mode, and
 * copies the encoder's extra data and settings into trackInfo. Encoded packets arrive through
 * onPacket, which passes them to dispatchPacket. release sets `canceled`, so later frames are
 * refused.
 */
package com.cydelor.codecsdk.ffmpeg.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.codec.BaseVideoEncoder;
import com.cydelor.codecsdk.base.errors.EncoderErrors;
import com.cydelor.codecsdk.base.param.EncodeParam;

/**
 * video encoder based on FFmpeg
 */

public final class FfmpegVideoEncoder
        extends BaseVideoEncoder implements PacketReceiver.Callback {

    private PacketReceiver receiver;
    private NativeEncoderHandle encoder;

    public FfmpegVideoEncoder(Context context) {
        super(context);
    }

    private void setupReceiver() {
        // Capacity is one YUV 4:2:0 frame, width × height × 3 / 2; for 1280×720 that is 1,382,400
        // bytes. It uses the sizes already rounded in prepare.
        int size = encodeParam.video.width * encodeParam.video.height * 3 / 2;
        receiver = new PacketReceiver(2, size, true, this);
        encoder.registerReceiver(receiver);
    }

    @Override
    public void onPacket(Packet packet) {
        dispatchPacket(packet);
    }

    /**
     * add video frame
     */
    @Override
    public boolean encodeFrame(VideoFrame frame) {
        if (canceled) {
            return false;
        }
        boolean result = encoder.encode(frame.getData());
        if (!result) {
            dispatchError(EncoderErrors.ffmpegVideoProcess);
            return false;
        }
        return true;
    }

    @Override
    public void release() {
        // Marks the encoder canceled so encodeFrame() returns false, then frees the native encoder and
        // receiver.
        canceled = true;
        if (encoder != null) {
            encoder.release();
        }
        if (receiver != null) {
            receiver.destroy();
        }
    }

    @Override
    public boolean prepare(EncodeParam encodeParam) {
        if (encodeParam.video.bitrate <= 0) {
            // A bitrate of zero or less is replaced by an estimate from the frame size.
            encodeParam.video.bitrate = estimateBitrate(encodeParam.video.width, encodeParam.video.height);
        }
        // Width and height are rounded down to multiples of 16 in the caller's own object, for
        // example 1080 becomes 1072.
        encodeParam.video.width = encodeParam.video.width / 16 * 16;
        encodeParam.video.height = encodeParam.video.height / 16 * 16;
        this.encodeParam = encodeParam;

        encoder = new NativeEncoderHandle(appContext, 2);
        // The receiver is registered before prepare and uses the rounded size.
        setupReceiver();
        boolean result = encoder.prepare(encodeParam);
        if (result) {
            // The extra data size is read first so the array can be allocated, then the encoder
            // fills it.
            int size = encoder.getExtraDataSize();
            byte[] extraData = new byte[size];
            encoder.getExtraData(extraData);
            trackInfo.width = encodeParam.video.width;
            trackInfo.height = encodeParam.video.height;
            trackInfo.bitrate = encodeParam.video.bitrate;
            trackInfo.frameRate = encodeParam.video.frameRate;
            trackInfo.extraData = extraData;
            trackInfo.encoderType = encodeParam.video.profile;
            return true;
        } else {
            dispatchError(EncoderErrors.ffmpegVideoPrepare);
            return false;
        }
    }

    @Override
    public void stop() {
        if (encoder != null) {
            encoder.stop();
        }
    }
}
