/*
 * Copies a local JPEG or MP4 file into the shared media collection through the content resolver.
 * It returns the new item's content URI, or null when the insert or the copy fails. insertMedia
 * builds the row metadata and picks video or image columns from the .mp4 suffix. On newer SDKs it
 * places the file under a relative album path; on older ones it sets an absolute data path and
 * creates the parent folder. It then streams the bytes into the inserted row and, on older SDKs,
 * posts a media-scan broadcast for that absolute path; closeQuietly releases the streams whatever
 * the outcome.
 */
package com.lanrovo.face_ai.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaSaver {
    public static final int NONE = 0;

    /**
     * path is the source file; directory is used only on SDK Q and below and is joined directly to
     * the file name, so it needs a trailing separator, e.g. "/sdcard/DCIM/App/" plus "a.jpg";
     * albumName is used only above Q.
     */
    public static Uri insertMedia(final Context context, String path, final String directory, final String albumName) {

        final String fileName = new File(path).getName();

        // Only a lowercase .mp4 suffix counts as video; every other name, including .png or .MP4,
        // is stored as image/jpeg in the images collection.
        boolean isVideo = fileName.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        if (isVideo) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        }
        // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());

        // Above Q the location is a relative path under Movies or Pictures with albumName as
        // subfolder, e.g. Pictures/albumName/.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (isVideo) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + albumName + File.separator);
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + albumName + File.separator);
            }
        } else {
            values.put(MediaStore.MediaColumns.DATA, directory + fileName);
            String parentPath;
            // The parent is found by cutting at the last separator: "/sdcard/DCIM/App/" loses only
            // its trailing separator and gives "/sdcard/DCIM/App", while "/sdcard/DCIM/App" gives
            // "/sdcard/DCIM"; a directory with no separator gives an empty parent and nothing is
            // created.
            if (TextUtils.isEmpty(directory)) {
                parentPath = directory;
            } else {
                int index = directory.lastIndexOf(File.separator);
                parentPath = index == -1 ? "" : directory.substring(0, index);
            }
            if (!TextUtils.isEmpty(parentPath)) {
                File parent = new File(parentPath);
                // Creates the whole missing folder chain before the insert, so the folder named in
                // the data column exists when the bytes are written.
                if (!parent.exists() || !parent.isDirectory()) {
                    parent.mkdirs();
                }
            }

        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            Uri contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            // A null URI means the provider did not create the row; nothing is copied and null is
            // returned.
            final Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                return null;
            }
            bis = new BufferedInputStream(new FileInputStream(new File(path)));
            bos = new BufferedOutputStream(resolver.openOutputStream(uri));
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            bos.close();
            bis.close();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // The scan broadcast targets the same directory plus file name as the data column
                // and is posted to the main looper, so it is sent from the main thread rather than
                // the caller's.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File f = new File(directory + fileName);
                        Uri contentUri = Uri.fromFile(f);
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    }
                });
            }

            return uri;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bis);
            closeQuietly(bos);
        }
        return null;
    }

    /**
     * Closes a non-null stream and prints any IOException instead of rethrowing, so an IOException
     * from closing does not escape the finally block above.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
