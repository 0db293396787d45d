/*
 * Fills a VideoInfo from MediaMetadataRetriever metadata: size, rotation, bitrate, duration and
 * frame rate. The frame rate starts at 30. On API 23+ it is taken from the capture frame rate when
 * that is positive; otherwise it can be queried by reflection from a native class. A result that
 * is not positive is reset to 30. loadVideoInfo records the path and calls fillVideoInfo with the
 * reflective lookup enabled.
 */
package com.cydelor.codecsdk.base.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.common.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * 视频信息获取工具类
 * 此类是对VideoInfo的补充
 *
 */
public final class VideoInfoUtil {

    /**
     * Any failure, including a missing class or method, a failed call or a null result that cannot
     * be unboxed, is logged, and 30 is returned.
     */
    private static float getVideoFps(String filePath) {
        float fps = 30;
        try {
            Class<?> clazz = Class.forName("com.cydelor.nativecodec.NativeMediaEditor");
            Method method = clazz.getDeclaredMethod("initFFMpeg");
            method.invoke(clazz);
            method = clazz.getDeclaredMethod(
                    "getVideoFPS", String.class);
            fps = (Float) method.invoke(clazz, filePath);
        } catch (Exception e) {
            LogUtils.e("VideoInfoUtil", "反射出错: "+e.toString());
        }
        return fps;
    }

    public static void fillVideoInfo(Context context, Uri fileUri, VideoInfo videoInfo, boolean updateFrameRate) {
        if (fileUri == null || videoInfo == null) {
            return;
        }
        // 默认30
        videoInfo.frameRate = 30;

        // Any URI whose string contains "http" skips metadata reading and leaves every other field
        // untouched.
        if (fileUri.toString().contains("http")) {
            return;
        }

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(context, fileUri);

            String temp = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // A missing key leaves the field's earlier value. A parse failure jumps to the catch,
            // keeping fields already set and skipping the rest.
            if (!TextUtils.isEmpty(temp)) {
                videoInfo.width = Integer.parseInt(temp);
            }
            temp = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(temp)) {
                videoInfo.height = Integer.parseInt(temp);
            }
            temp = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (!TextUtils.isEmpty(temp)) {
                videoInfo.rotation = Integer.parseInt(temp);
            }
            temp = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (!TextUtils.isEmpty(temp)) {
                videoInfo.bitrate = Integer.parseInt(temp);
            }
            temp = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(temp)) {
                videoInfo.duration = Long.parseLong(temp);
            }

            // Files ending in .aac, .mp3 or .m4a (any case) keep the default frame rate.
            if (!isAudioFile(fileUri)) {
                boolean frameRateUpdated = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // for API Level >= 23
                    String fpsS = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                    if (!TextUtils.isEmpty(fpsS)) {
                        float fps = Float.parseFloat(fpsS);
                        if (fps != 0 && fps > 0) {
                            videoInfo.frameRate = fps;
                            frameRateUpdated = true;
                        }
                    }
                }
                // The native lookup runs only when the caller asked for it and no positive capture
                // rate was found.
                if (updateFrameRate && !frameRateUpdated) {
                    String path = app.helpers.AppHelpers.getPath(context, fileUri);
                    videoInfo.frameRate = getVideoFps(path);
                }
            }
            // Catches a zero or negative result from getVideoFps.
            if (videoInfo.frameRate <= 0) {
                videoInfo.frameRate = 30;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            try {
                retr.release();
            } catch (java.io.IOException ignored) {
                // nothing left to free
            }
        }
    }

    public static void loadVideoInfo(Context context, String path, VideoInfo videoInfo) {
        Uri pathUri = Uri.parse(path);
        videoInfo.path = path;
        fillVideoInfo(context, pathUri, videoInfo, true);
    }

    private static boolean isAudioFile(Uri uri) {
        String path = uri.getPath();
        return (path.toLowerCase().endsWith(".aac") || path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".m4a"));
    }
}
