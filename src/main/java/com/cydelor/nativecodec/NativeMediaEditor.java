/*
 * Static native probes that take a file path directly, with no handle. Results come back as return
 * values or by filling a caller's array or VideoPtsInfo object, and a boolean reports success. The
 * static block loads the libraries and calls initFFMpeg, which the decoder, demuxer and muxer also
 * invoke from their own static blocks.
 */
package com.cydelor.nativecodec;

import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.common.utils.LogUtils;

/**
 * Media probing helpers; also loads the native codec libraries
 */
public final class NativeMediaEditor {

    private static final String TAG = "NativeMediaEditor";

    static {
        try {
            System.loadLibrary("bzffmpeg");
            System.loadLibrary("bzffmpegcmd");
            System.loadLibrary("CodecEngine");
            initFFMpeg();
        } catch (Throwable t) {
            LogUtils.e(TAG, "load ffmpeg.so error");
        }
    }

    public static native void initFFMpeg();

    public static native boolean getVideoSize(String path, int[] sizeArray);

    public static native float getVideoFPS(String path);

    public static native int detechAudioCodecID(String path);

    public static native long getMediaDuration(String path);

    public static native boolean getVideoPtsInfo(String videoPath, VideoPtsInfo videoPtsInfo);
}
