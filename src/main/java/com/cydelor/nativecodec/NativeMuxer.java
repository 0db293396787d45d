/*
 * JNI bindings for a native muxer in which every method takes the handle returned by create.
 * Streams are described by TrackInfo objects, and data is written as Packet objects tagged with an
 * int track index. The static block matches the decoder's: it loads the libraries and initialises
 * FFmpeg, and it only logs a failure.
 */
package com.cydelor.nativecodec;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.common.utils.LogUtils;

public class NativeMuxer {
    private static final String TAG = "NativeMuxer";

    static {
        // Loads the libraries and initialises FFmpeg.
        try {
            System.loadLibrary("bzffmpeg");
            System.loadLibrary("bzffmpegcmd");
            System.loadLibrary("CodecEngine");
            NativeMediaEditor.initFFMpeg();
        } catch (Throwable e) {
            LogUtils.e(TAG, "load ffmpeg.so error");
        }
    }

    public static native long create(Context context);

    public static native int addStream(long handle, TrackInfo trackInfo);

    public static native boolean prepare(long handle, String outputPath);

    public static native boolean startMuxer(long handle);

    public static native boolean writePacket(long handle, int trackIndex,Packet packet);

    public static native void destroy(long handle);
}
