/*
 * Builds codec objects for the SDK. Most methods map a media type to a backend factory class name
 * and call one of its static methods reflectively through AppHelpers.invokeStatic. Decoders and
 * video encoders returned that way are registered with CodecManager. Types 1 and 3 name
 * CodecFactoryMC, type 2 names CodecFactoryFF, and any other type gives an empty name, so those
 * methods return null. The Auto wrappers, AudioFrameReader and AutoEncodeController are
 * constructed directly, without reflection.
 */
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

public final class CodecFactory {
    /**
     * Returns null for an unmapped type or a null reflective result; only a non-null decoder is
     * registered with CodecManager.
     */
    public static AudioDecoder createAudioDecoder(Context context, int mediaType) {
        String factoryClass = resolveFactoryClass(mediaType);
        AudioDecoder decoder = null;
        if (!TextUtils.isEmpty(factoryClass)) {
            decoder = (AudioDecoder) app.helpers.AppHelpers.invokeStatic(factoryClass, "createAudioDecoder",
                    new Class[]{Context.class}, context);
        }
        if (decoder != null) {
            CodecManager.getInstance().attachObservable(decoder);
        }
        return decoder;
    }

    public static BaseEncoder createAudioEncoder(Context context, int mediaType) {
        String factoryClass = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(factoryClass)) {
            return (BaseEncoder) app.helpers.AppHelpers.invokeStatic(factoryClass, "createAudioEncoder",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static AudioExtractor createAudioReader(Context context) {
        // The reader builds its own type-2 decoder in setSource, whatever is passed here.
        return new AudioFrameReader(context, 2);
    }

    public static EncodeController createEncodeController(Context context, int mediaType) {
        String factoryClass = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(factoryClass)) {
            // This is the raw backend controller; AutoEncodeController uses it for its inner
            // encoder.
            return (EncodeController) app.helpers.AppHelpers.invokeStatic(factoryClass, "createEncodeController",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static EncodeController createEncoder(Context context, int mediaType) {
        // This returns the fallback wrapper rather than a backend controller.
        return new AutoEncodeController(context, mediaType);
    }

    public static MediaReader createMediaReader(Context context) {
        // Fixed to type 2, calling the backend's createMediaDemuxer method.
        String factoryClass = resolveFactoryClass(2);
        if (!TextUtils.isEmpty(factoryClass)) {
            return (MediaReader) app.helpers.AppHelpers.invokeStatic(factoryClass, "createMediaDemuxer",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static Muxer createMuxer(Context context, int mediaType) {
        String factoryClass = resolveFactoryClass(mediaType);
        if (!TextUtils.isEmpty(factoryClass)) {
            return (Muxer) app.helpers.AppHelpers.invokeStatic(factoryClass, "createMediaMuxer",
                    new Class[]{Context.class}, context);
        }
        return null;
    }

    public static Processor createTranscoder(Context context, int mediaType) {
        return new MediaTranscoderAuto(context, mediaType);
    }

    public static VideoDecoder createVideoDecoder(Context context, int mediaType, int renderMode) {
        String factoryClass = resolveFactoryClass(mediaType);
        VideoDecoder decoder = null;
        if (!TextUtils.isEmpty(factoryClass)) {
            decoder = (VideoDecoder) app.helpers.AppHelpers.invokeStatic(factoryClass, "createVideoDecoder",
                    new Class[]{Context.class, int.class}, context, renderMode);
        }
        if (decoder != null) {
            CodecManager.getInstance().attachObservable(decoder);
        }
        return decoder;
    }

    public static BaseVideoEncoder createVideoEncoder(Context context, int mediaType) {
        String factoryClass = resolveFactoryClass(mediaType);
        BaseVideoEncoder videoEncoder = null;
        if (!TextUtils.isEmpty(factoryClass)) {
            videoEncoder = (BaseVideoEncoder) app.helpers.AppHelpers.invokeStatic(factoryClass, "createVideoEncoder",
                    new Class[]{Context.class}, context);
        }
        if (videoEncoder != null) {
            CodecManager.getInstance().attachObservable(videoEncoder);
        }
        return videoEncoder;
    }

    public static BaseVideoDecoder createVideoReader(Context context, int renderMode) {
        return new VideoFrameReaderAuto(context, renderMode);
    }

    public static BaseVideoDecoder createCompatVideoReader(
            Context context, int decoderType, int renderMode) {
        return new VideoFrameReaderAuto(context, decoderType, renderMode);
    }

    /**
     * Unmapped types leave the empty string, which the callers' isEmpty checks turn into a null
     * result.
     */
    private static String resolveFactoryClass(int type) {
        String clazz = "";
        switch (type) {
            case 1: {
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
