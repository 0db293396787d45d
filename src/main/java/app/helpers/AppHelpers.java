package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;

import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.codecsdk.ffmpeg.util.FFmpegUtil;
import com.cydelor.common.utils.FileUtils;

/** The app's own static helpers. */
public final class AppHelpers {
    private AppHelpers() {}

    /** Is the string null or empty. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null and already recycled bitmaps are skipped, so a second call does nothing.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits on the lock for up to millis, or until notified when millis is -1. */
    public static void waitOn(Object lock, long millis) {
        synchronized (lock) {
            try {
                // Any negative millis waits until notified, not only -1. Per Object.wait, a millis
                // of 0 also waits without limit.
                if (millis < 0) {
                    lock.wait();
                } else {
                    lock.wait(millis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The file path behind a file, content or plain-path Uri. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A content Uri is resolved through the provider's data column.
        if ("content".equals(uri.getScheme())) {
            return FileUtils.getDataColumn(context, uri, null, null);
        }
        // A Uri with no scheme or a file scheme yields its path. Any other scheme returns the
        // whole Uri string, which is not a file path.
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /** Index of the first track whose mime type starts with the prefix, or -1. */
    public static int findTrack(MediaExtractor extractor, String mimePrefix) {
        // Tracks whose format has no mime type are skipped, not matched.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /** Calls a static method by class and method name; null when it is missing or throws. */
    public static Object invokeStatic(String className, String method, Class<?>[] types, Object... args) {
        // The receiver is null because the method is static. LinkageError is caught too, since
        // Class.forName can fail in class init. A method that returns void also yields null, the
        // same as a failure.
        try {
            return Class.forName(className).getMethod(method, types).invoke(null, args);
        } catch (Exception | LinkageError e) {
            Log.w("AppHelpers", "reflective call " + className + "." + method + " failed: " + e);
            return null;
        }
    }

    /** The video's frame timestamps and key frames, read by FFmpeg. */
    public static VideoPtsInfo getVideoPtsInfo(String path) {
        return FFmpegUtil.getVideoPtsInfo(path);
    }

    /** Does the media file hold a video track. */
    public static boolean hasVideo(String path) {
        return hasMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
    }

    /** Does the media file hold an audio track. */
    public static boolean hasAudio(String path) {
        return hasMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
    }

    private static boolean hasMetadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure to open or read the file counts as no such track.
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(key));
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Errors from release are ignored so they cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Logs each pending GL error after the named operation. */
    public static void checkGlError(String op) {
        int error;
        // glGetError returns one flag per call, so the loop runs until GL_NO_ERROR to clear every
        // pending flag.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("GL", op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** Is the package installed. */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 is enough, since only whether the package exists matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Shares to Facebook. */
    public static void shareToFacebook(Activity activity, Uri uri, String mediaType) {
        activity.startActivity(share(uri, mediaType).setPackage("com.facebook.katana"));
    }

    /** Shares to WhatsApp. */
    public static void shareToWhatsApp(Activity activity, Uri uri, String mediaType) {
        activity.startActivity(share(uri, mediaType).setPackage("com.whatsapp"));
    }

    /** Shares to Instagram: to the story composer when story is true, else to a post. */
    public static void shareToInstagram(Activity activity, Uri uri, String mediaType, Boolean story) {
        Intent intent = share(uri, mediaType).setPackage("com.instagram.android");
        // For a story, the action is replaced and the Uri is also set as data. The stream extra
        // and the read grant stay.
        if (story) {
            intent.setAction("com.instagram.share.ADD_TO_STORY").setDataAndType(uri, mediaType + "/*");
        }
        activity.startActivity(intent);
    }

    /** Shares through the system chooser. */
    public static void shareWithChooser(Activity activity, Uri uri, String mediaType) {
        // With a null title the chooser shows its default.
        activity.startActivity(Intent.createChooser(share(uri, mediaType), null));
    }

    private static Intent share(Uri uri, String mediaType) {
        return new Intent(Intent.ACTION_SEND)
                .setType(mediaType + "/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
