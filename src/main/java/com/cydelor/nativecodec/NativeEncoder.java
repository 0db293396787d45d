/*
 * JNI bindings for a native encoder addressed by the handle create returns. prepare configures it
 * from a parameter object, and encode takes one byte array per call. getExtraDataSize gives the
 * size of the array to pass to getExtraData. Unlike the decoder, demuxer and muxer, its static
 * block loads the libraries without calling initFFMpeg.
 */
package com.cydelor.nativecodec;

import android.content.Context;

import com.cydelor.common.utils.LogUtils;

/**
 * JNI bindings to the native encoder
 */
public final class NativeEncoder {
    private static final String TAG = "NativeEncoder";

    static {
        try {
            System.loadLibrary("bzffmpeg");
            System.loadLibrary("bzffmpegcmd");
            System.loadLibrary("CodecEngine");
        } catch (Throwable e) {
            LogUtils.e(TAG, "load ffmpeg.so error");
        }
    }

    public static native long create(Context context, int type);

    public static native boolean prepare(long handle, Object encodeParam);

    public static native void destroy(long handle);

    public static native void stop(long handle);

    public static native int getExtraDataSize(long handle);

    /**
     * The caller allocates data, sized from getExtraDataSize, and the native side fills it.
     */
    public static native void getExtraData(long handle, byte[] data);

    public static native boolean encode(long handle, byte[] yuv);

    public static native void registerUploader(long handle, Object uploader);
}
