package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.codec.AudioDecoder;
import com.cydelor.codecsdk.base.codec.AudioExtractor;
import com.cydelor.codecsdk.base.codec.BaseEncoder;
import com.cydelor.codecsdk.base.codec.BaseVideoDecoder;
import com.cydelor.codecsdk.base.codec.BaseVideoEncoder;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.codec.MediaReader;
import com.cydelor.codecsdk.base.codec.Muxer;
import com.cydelor.codecsdk.base.codec.Processor;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.pool.CodecManager;

/**
 * Builds codecs by reflecting into a backend factory class chosen by media type.
 */
public final class CodecFactory {
    public static AudioDecoder createAudioDecoder(Context context, int mediaType) {
        String decoder = resolveFactoryClass(mediaType);
        AudioDecoder encoder = null;
        if (!TextUtils.isEmpty(decoder)) {
            // Reflection returns null when the backend is absent; then nothing is attached and
            // null is returned.
            encoder = (AudioDecoder) androidx.appcompat.a.a.a.Q(decoder, "createAudioDecoder",
                    new Class[]{Context.class}, context);
        }
        if (encoder != null) {
            CodecManager.getInstance().attachObservable(encoder);
        }
        return encoder;
    }

    public static BaseEncoder createAudioEncoder(Context context, int mediaType) {
        String encoder = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(encoder)) {
            // Unlike the decoders, encoders built here are not attached to CodecManager.
            return (BaseEncoder) androidx.appcompat.a.a.a.Q(encoder, "createAudioEncoder",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static AudioExtractor createAudioDecoder(Context context) {
        return new AudioFrameReader(context, 2);
    }

    public static EncodeController createEncodeController(Context context, int mediaType) {
        String encoder = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(encoder)) {
            return (EncodeController) androidx.appcompat.a.a.a.Q(encoder, "createEncodeController",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static EncodeController createEncoder(Context context, int mediaType) {
        return new AutoEncodeController(context, mediaType);
    }

    public static MediaReader createMediaReader(Context context) {
        // The demuxer always uses the type 2 backend regardless of the caller.
        String demuxer = resolveFactoryClass(2);
        if (!TextUtils.isEmpty(demuxer)) {
            return (MediaReader) androidx.appcompat.a.a.a.Q(demuxer, "createMediaDemuxer",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static Muxer createMuxer(Context context, int mediaType) {
        String muxer = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(muxer)) {
            return (Muxer) androidx.appcompat.a.a.a.Q(muxer, "createMediaMuxer",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static Processor createTranscoder(Context context, int mediaType) {
        return new MediaTranscoderAuto(context, mediaType);
    }

    public static VideoDecoder createVideoDecoder(Context context, int mediaType, int renderMode) {
        String demuxer = resolveFactoryClass(mediaType);
        VideoDecoder decoder = null;
        if (!TextUtils.isEmpty(demuxer)) {
            decoder = (VideoDecoder) androidx.appcompat.a.a.a.Q(demuxer, "createVideoDecoder",
                    new Class[]{Context.class, int.class}, context, renderMode);
        }
        if (decoder != null) {
            CodecManager.getInstance().attachObservable(decoder);
        }
        return decoder;
    }

    public static BaseVideoEncoder createVideoEncoder(Context context, int mediaType) {
        String encoder = resolveFactoryClass(mediaType);
        BaseVideoEncoder videoEncoder = null;
        if (!TextUtils.isEmpty(encoder)) {
            videoEncoder = (BaseVideoEncoder) androidx.appcompat.a.a.a.Q(encoder, "createVideoEncoder",
                    new Class[]{Context.class}, context);
        }
        if (videoEncoder != null) {
            CodecManager.getInstance().attachObservable(videoEncoder);
        }
        return videoEncoder;
    }

    public static BaseVideoDecoder createVideoDecoder(Context context, int renderMode) {
        return new VideoFrameReaderAuto(context, renderMode);
    }

    public static BaseVideoDecoder createCompatVideoDecoder(
            Context context, int decoderType, int renderMode) {
        return new VideoFrameReaderAuto(context, decoderType, renderMode);
    }

    private static String resolveFactoryClass(int type) {
        // Unknown types give an empty name, making every reflective factory return null.
        String clazz = "";
        switch (type) {
            case 1: {
                // Types 1 and 3 both map to the same backend.
                clazz = "com.cydelor.codecsdk.mediacodec.CodecFactoryMC";
                break;
            }
            case 2: {
                clazz = "com.cydelor.codecsdk.ffmpeg.CodecFactoryFF";
                break;
            }
            case 3: {
                clazz = "com.cydelor.codecsdk.mediacodec.CodecFactoryMC";
                break;
            }
        }
        return clazz;
    }
}
