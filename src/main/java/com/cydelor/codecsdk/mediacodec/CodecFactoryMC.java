/*
 * Static factory that builds the MediaCodec-based codec parts from a Context: audio and video
 * encoders, audio render, muxer, encode controller and video decoder. createVideoEncoder returns
 * null below Android M (API 23), and createAudioDecoder returns null, so callers must handle null
 * from both. createVideoDecoder passes the frame format on to
 * AbstractMediaCodecDecoder.createDecoder.
 */
package com.cydelor.codecsdk.mediacodec;

import android.content.Context;
import android.os.Build;

import com.cydelor.codecsdk.base.codec.AudioDecoder;
import com.cydelor.codecsdk.base.codec.BaseCodec;
import com.cydelor.codecsdk.base.codec.BaseEncoder;
import com.cydelor.codecsdk.base.codec.BaseVideoEncoder;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.codec.Muxer;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.mediacodec.decode.AbstractMediaCodecDecoder;
import com.cydelor.codecsdk.mediacodec.encode.MediaCodecEncodeController;
import com.cydelor.codecsdk.mediacodec.encode.audio.MediaCodecAudioEncoder;
import com.cydelor.codecsdk.mediacodec.encode.video.MediaCodecVideoEncoder;
import com.cydelor.codecsdk.mediacodec.muxer.MediaMuxerMC;
import com.cydelor.codecsdk.mediacodec.render.MediaCodecDecoder;

/**
 * H/W CodecFactory
 */
public final class CodecFactoryMC {
    public static BaseEncoder createAudioEncoder(Context context) {
        return new MediaCodecAudioEncoder(context);
    }

    /**
     * The audio render is the MediaCodecDecoder from the render package, handed out as a
     * BaseCodec.
     */
    public static BaseCodec createAudioRender(Context context) {
        return new MediaCodecDecoder(context);
    }

    public static BaseVideoEncoder createVideoEncoder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new MediaCodecVideoEncoder(context);
        }
        return null;
    }

    public static Muxer createMediaMuxer(Context context) {
        return new MediaMuxerMC(context);
    }

    public static AudioDecoder createAudioDecoder(Context context) {
        return null;
    }

    public static EncodeController createEncodeController(Context context) {
        return new MediaCodecEncodeController(context);
    }

    /**
     * Frame format 6 selects the surface decoder; any other value falls back to the NV21 image
     * decoder.
     */
    public static VideoDecoder createVideoDecoder(Context context, int frameFormat) {
        return AbstractMediaCodecDecoder.createDecoder(context, frameFormat);
    }
}
