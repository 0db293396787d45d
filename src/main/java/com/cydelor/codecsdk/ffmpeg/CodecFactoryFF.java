/*
 * Builds the ffmpeg-backed object for each codec role: demuxer, muxer, audio and video encoders
 * and decoders, and the encode controller. Each method is a static call that passes the caller's
 * Context to the constructor of a new object. It returns that object typed as the base
 * abstraction, so callers never depend on the concrete ffmpeg classes.
 */
package com.cydelor.codecsdk.ffmpeg;

import android.content.Context;

import com.cydelor.codecsdk.base.codec.AudioDecoder;
import com.cydelor.codecsdk.base.codec.BaseEncoder;
import com.cydelor.codecsdk.base.codec.BaseVideoEncoder;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.codec.MediaReader;
import com.cydelor.codecsdk.base.codec.Muxer;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.ffmpeg.decode.AudioDecoderFF;
import com.cydelor.codecsdk.ffmpeg.decode.FfmpegVideoDecoder;
import com.cydelor.codecsdk.ffmpeg.encode.AudioEncoder;
import com.cydelor.codecsdk.ffmpeg.encode.FfmpegTypedEncoder;
import com.cydelor.codecsdk.ffmpeg.encode.FfmpegVideoEncoder;

/**
 * Holds no state; every call constructs a new object and never returns a cached one.
 */
public final class CodecFactoryFF {
    public static MediaReader createMediaDemuxer(Context context) {
        return new com.cydelor.codecsdk.ffmpeg.demuxer.MediaDemuxerFF(context);
    }

    public static Muxer createMediaMuxer(Context context) {
        return new com.cydelor.codecsdk.ffmpeg.muxer.MediaMuxerFF(context);
    }

    public static BaseEncoder createAudioEncoder(Context context) {
        return new AudioEncoder(context);
    }

    /**
     * frameFormat is accepted for signature compatibility but is not passed to the decoder.
     */
    public static VideoDecoder createVideoDecoder(Context context, int frameFormat) {
        return new FfmpegVideoDecoder(context);
    }

    public static BaseVideoEncoder createVideoEncoder(Context context) {
        return new FfmpegVideoEncoder(context);
    }

    public static AudioDecoder createAudioDecoder(Context context) {
        return new AudioDecoderFF(context);
    }

    public static EncodeController createEncodeController(Context context) {
        return new FfmpegTypedEncoder(context);
    }
}
