/*
 * Static helpers for detecting a right-to-left layout, for building intents that start a camera
 * capture or an image picker, and for deleting images or videos. Both delete methods hand their
 * work to startBackgroundJob. That method shows a non-cancelable progress dialog, runs the job on
 * the ExecutorsCoreManager pool, and dismisses the dialog when the job ends, whether or not it
 * threw. Each delete first removes the matching MediaStore rows by path and then removes the files
 * on disk.
 */
package com.melnetor.gallery.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.cydelor.common.utils.FileUtils;
import com.cydelor.executors.threadpool.ExecutorsCoreManager;
import com.cydelor.executors.threadpool.task.VoidTask;
import com.cydelor.gallery.R;

import java.io.File;
import java.util.Locale;

/**
 * Class containing some static utility methods.
 */
public class Utils{

    /**
     * Always true, so isRtlLayout depends only on isRtlLanguage.
     */
    public static boolean isRtlSupported() {
        return true;
    }

    public static boolean isRtlLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Only the default locale's language code "ar" counts as right-to-left here; every other
        // code returns false.
        if (language.equalsIgnoreCase("ar")) { // ar，阿拉伯文，从右到左
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRtlLayout() {
        return isRtlLanguage() && isRtlSupported();
    }

    /**
     * Indicates camera or gallery app.
     */
    public enum TYPE {
        /** Gallery app.*/
        GALLERY,
        /** Camera app.*/
        CAMERA
    }

    /**
     * Gets the external app intent to be started according to the type.
     * @param type Indicates camera or gallery app.
     * @return The external app intent.
     */
    public static Intent getIntent(TYPE type) {

        Intent intent = null;

        // A null type throws a NullPointerException at this switch, because switching on an enum
        // reads its ordinal.
        switch (type) {
            case CAMERA:

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The output file goes in the public DCIM/Camera directory and is named from the
                // current time in whole seconds. For example, 12345678 ms gives IMG_12345.jpg, so
                // two calls within the same second produce the same name.
                Uri saveUri =Uri.fromFile(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM + "/Camera/IMG_" + System.currentTimeMillis()/1000 + ".jpg"));

                intent.putExtra(MediaStore.EXTRA_OUTPUT,saveUri);

                break;

            case GALLERY:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;

            default:
                break;
        }

        return intent;

    }

    public static void deleteImage(final Activity activity, final String[] filePaths) {

        // The null check sits inside the job, so even with null paths the progress dialog is still
        // shown and then dismissed.
        startBackgroundJob(activity, new Runnable() {

            @Override
            public void run() {

                if (filePaths == null) {
                    return;
                }

                String where;

                int number = filePaths.length;
                // number is counted down while the clause is built, so size keeps the original
                // length for the file loop.
                int size = filePaths.length;
                // The clause gets one placeholder per path, and the paths themselves are the
                // selection arguments. Three paths give "_data in(?,?,?)" and one path gives
                // "_data =?".
                if (number > 1) {
                    where = ImageColumns.DATA + " in(?";
                    while (--number > 0) {
                        where = where + ",?";
                    }
                    where = where + ")";
                } else {
                    where = ImageColumns.DATA + " =?";
                }

                ContentResolver cr = activity.getContentResolver();

                // The MediaStore rows go before the files. The returned row count is only logged.
                int image_num = cr.delete(Images.Media.EXTERNAL_CONTENT_URI, where, filePaths);

                // The try wraps the whole loop, so an exception on one file skips all the
                // remaining files and is ignored.
                try {
                    for (int i = 0; i < size; i ++) {
                        new File(filePaths[i]).delete();
                    }
                } catch (Exception e) {

                }

                Log.e("del", "StorageUtil.Class deleteImage deleteImage.size="+image_num);

            }

        }, new Handler(activity.getMainLooper()));

    }

    /**
     * Same flow as deleteImage, but against the video table, and each path goes to
     * FileUtils.deleteRecursively instead of File.delete.
     */
    public static void deleteVideo(final Activity activity, final String[] filePaths) {

        startBackgroundJob(activity, new Runnable() {

            @Override
            public void run() {

                if (filePaths == null) {
                    return;
                }

                String where;

                int number = filePaths.length;
                if (number > 1) {
                    where = VideoColumns.DATA + " in(?";
                    // Builds the same one-placeholder-per-path clause as deleteImage, over
                    // VideoColumns.DATA.
                    while (--number > 0) {
                        where = where + ",?";
                    }
                    where = where + ")";
                } else {
                    where = VideoColumns.DATA + " =?";
                }

                ContentResolver cr = activity.getContentResolver();

                int video_num = cr.delete(Video.Media.EXTERNAL_CONTENT_URI, where, filePaths);

                try {
                    // Like the image loop, this loop sits inside a single try, so an exception on
                    // one path skips the rest.
                    for (String path : filePaths) {
                        FileUtils.deleteRecursively(path);
                    }
                } catch (Exception e) {

                }

                Log.e("del", "StorageUtil.Class deleteVideo deleteVideo.size="+video_num);

            }

        }, new Handler(activity.getMainLooper()));


    }

    /**
     * The dialog is created and shown on the calling thread before the job is submitted, so this
     * must be called from the UI thread. Any exception while building the dialog or submitting the
     * task is swallowed, and in that case the job may never run.
     */
    public static void startBackgroundJob(Activity activity, final Runnable job, final Handler handler) {
        try {
            final Dialog progress = new Dialog(activity, R.style.Theme_dialog);
            progress.setContentView(R.layout.commonui_loading_progress);
            // Not cancelable, so the user cannot dismiss the dialog while the job runs.
            progress.setCancelable(false);
            progress.show();

            ExecutorsCoreManager.init();
            ExecutorsCoreManager.submit(new VoidTask("startBackgroundJob", 2) {
                @Override
                public void run() throws Exception {
                    job.run();
                }

                @Override
                public void onFailed(Error err) {
                    // A job that throws ends the dialog as one that succeeds does.
                    onSuccess(null);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    // Dismissal is skipped once the activity is finishing or destroyed, since
                    // dismissing a dialog of a dead window can throw.
                    if (!activity.isFinishing() && !activity.isDestroyed()
                            && progress.getWindow() != null && progress.isShowing()) {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Gets the external app intent to be started according to the type.
     * @param type Indicates camera or gallery app.
     * @return The external app intent.
     */
    public static Intent getIntent(Context context, TYPE type) {

        Intent intent = null;

        switch (type) {


            case CAMERA:

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Uri saveUri = null;
                // The output file is named the same way as in the single-argument overload, from
                // the current time in whole seconds.
                File file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM + "/Camera/IMG_" + System.currentTimeMillis()/1000 + ".jpg");
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                    saveUri = Uri.fromFile(file);
                }else {
                    ContentValues contentValues = new ContentValues(1);
                    String path = file.getAbsolutePath();
                    contentValues.put(MediaStore.MediaColumns.DATA, path);
                    ContentResolver contentResolver = context.getContentResolver();
                    // ContentResolver.insert can return null when the row cannot be created, and
                    // in that case EXTRA_OUTPUT carries null.
                    saveUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);

                break;


            case GALLERY:

                // Picker limited to image MIME types, the same as in the single-argument overload.
                intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.setType("image/*");

                break;

            default:
                break;
        }

        return intent;

    }

}
