/*
 * JNI surface for a native media decoder whose state lives behind the long handle that create
 * returns. Every other method takes that handle: callers probe stream properties, register a frame
 * uploader, load a resource, start decoding, step or seek through frames, and finally destroy it.
 * The static block loads three native libraries and initialises FFmpeg through NativeMediaEditor.
 * A load failure is only logged, so later native calls would then throw UnsatisfiedLinkError.
 */
package com.cydelor.nativecodec;

import android.content.Context;

import com.cydelor.common.utils.LogUtils;

/**
 * Decoder for video and audio
 */
public final class NativeDecoder {
    private static final String TAG = "NativeDecoder";

    static {
        // Catching Throwable is needed because UnsatisfiedLinkError is an Error, not an Exception.
        try {
            System.loadLibrary("bzffmpeg");
            System.loadLibrary("bzffmpegcmd");
            System.loadLibrary("CodecEngine");
            // Touching NativeMediaEditor also runs its static block, which loads the same
            // libraries again; System.loadLibrary ignores a repeat load in the same class loader.
            NativeMediaEditor.initFFMpeg();
        } catch (Throwable e) {
            LogUtils.e(TAG, "load ffmpeg.so error");
        }
    }

    public static native long create(Context context, int type);

    public static native long getVideoDuration(long handle);

    public static native int getWidth(long handle);

    public static native long getAudioDuration(long handle);

    public static native int getHeight(long handle);

    public static native int getChannelCount(long handle);

    public static native int getSampleRate(long handle);

    public static native float getFrameRate(long handle);

    public static native long getBitRate(long handle);

    public static native int getColorSpace(long handle);

    public static native int getPtsLeft(long handle);

    public static native int getPtsRight(long handle);

    public static native void registerFrameUploader(long handle, Object uploader);

    public static native int loadRes(long handle, String path);

    public static native void setFrameCacheCount(long handle, int cacheCount);

    public static native void setThreadCount(long handle, int thread_count);

    public static native int startDecode(long handle);

    public static native boolean isEnd(long handle);

    public static native void seek(long handle, float startTime);

    public static native long getCurrentPos(long handle);

    public static native void flush(long handle);

    /**
     * pts and tolerance are in the same units as the values getCurrentPos returns.
     */
    public static native boolean findFrame(long handle, long pts, long tolerance);

    public static native boolean dequeueFrame(long handle);

    public static native void destroy(long handle);

}
