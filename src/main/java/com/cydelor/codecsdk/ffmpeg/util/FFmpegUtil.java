/*
 * Static wrappers over NativeMediaEditor that read media facts from a file path: audio codec id,
 * frame rate, frame size, duration and pts info, plus native init. For a null or empty path, the
 * fps, size and pts methods return an empty default (0, a 0×0 point, a new VideoPtsInfo) without
 * calling native code. The duration and codec-id methods pass the path straight through.
 */
package com.cydelor.codecsdk.ffmpeg.util;

import android.graphics.Point;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.nativecodec.NativeMediaEditor;

public class FFmpegUtil {

    private static final String TAG = "FFmpegUtil";

    public static int detectAudioCodecId(String path) {
        return NativeMediaEditor.detechAudioCodecID(path);
    }

    public static float getVideoFPS(String video_path) {
        if (TextUtils.isEmpty(video_path)) {
            return 0.0f;
        }
        return NativeMediaEditor.getVideoFPS(video_path);
    }

    public static Point getVideoSize(String video_path) {
        if (TextUtils.isEmpty(video_path)) {
            return new Point(0, 0);
        }
        // The native call fills slot 0 with width and slot 1 with height; slots it leaves alone
        // stay 0.
        int[] videoSize = new int[2];
        NativeMediaEditor.getVideoSize(video_path, videoSize);
        return new Point(videoSize[0], videoSize[1]);
    }

    public static long getMediaDuration(String videoPath) {
        return NativeMediaEditor.getMediaDuration(videoPath);
    }

    public static VideoPtsInfo getVideoPtsInfo(String video_path) {
        VideoPtsInfo ptsInfo = new VideoPtsInfo();
        if (TextUtils.isEmpty(video_path)) {
            return ptsInfo;
        }
        // On native failure the error is only logged and the same ptsInfo object is still
        // returned, so the return value does not tell failure from success.
        if (!NativeMediaEditor.getVideoPtsInfo(video_path, ptsInfo)) {
            LogUtils.e(TAG, "getVideoPtsInfo error");
        }
        LogUtils.w(TAG, "ptsInfo: " + ptsInfo.toString());
        return ptsInfo;
    }

    public static void initFFmpeg() {
        NativeMediaEditor.initFFMpeg();
    }

}
