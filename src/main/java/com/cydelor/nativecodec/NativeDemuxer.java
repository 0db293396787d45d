/*
 * JNI bindings for a native demuxer addressed by the handle init returns. openFile binds that
 * handle to a path, and readSampleData fills a caller-supplied Packet on each call and reports
 * success as a boolean. The static block loads the libraries and initialises FFmpeg, and it only
 * logs a failure.
 */
package com.cydelor.nativecodec;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.common.utils.LogUtils;

public class NativeDemuxer {
    private static final String TAG = "NativeDemuxer";

    static {
        // Same library load sequence as the other native classes.
        try {
            System.loadLibrary("bzffmpeg");
            System.loadLibrary("bzffmpegcmd");
            System.loadLibrary("CodecEngine");
            NativeMediaEditor.initFFMpeg();
        } catch (Throwable e) {
            LogUtils.e(TAG, "load ffmpeg.so error");
        }
    }

    public static native long init(Context context);

    public static native boolean openFile(long handle, String path);

    public static native boolean readSampleData(long handle, Packet packet);

    public static native void seekTo(long handle, long timeMS);

    public static native void destroy(long handle);
}
