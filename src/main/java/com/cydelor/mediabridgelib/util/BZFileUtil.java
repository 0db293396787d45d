/*
 * Gives static file helpers: a temporary JPEG path in the app files directory, free space on the
 * data partition in megabytes, reading an asset or a file fully into memory, and unzipping an
 * archive on a background thread. The two load methods choose the source by path: a name not
 * starting with "/" is read from assets when a Context is given, and from the file system
 * otherwise. The whole content is buffered into a ByteArrayInputStream, so the returned stream
 * does not depend on the source staying open. Unzipping first totals the inflated entry sizes,
 * then streams the entries to disk and posts progress, success or failure callbacks through
 * DimenUtils.runOnMainThread.
 */
package com.cydelor.mediabridgelib.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.cydelor.common.utils.DimenUtils;
import com.cydelor.common.utils.FileUtils;
import com.cydelor.common.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BZFileUtil {
    private static final String TAG = "BZFileUtil";

    /**
     * The name comes from System.currentTimeMillis(), so two calls in the same millisecond return
     * the same path; the file itself is not created here.
     */
    public static String createTmpPicPath(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "temp_" + System.currentTimeMillis() + ".jpg";
    }

    public static long getDataDirLeftSpace() {
        String dataDir = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(dataDir);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Bytes free equal block size times available blocks, and two integer divisions turn that
        // into whole megabytes; e.g. 4096-byte blocks × 262144 free blocks = 1073741824 bytes =
        // 1024 MB, and any remainder under 1 MB is dropped.
        long left = (blockSize * availableBlocks) / 1024 / 1024;
        LogUtils.d(TAG, "data dir left space = " + left + "MB");
        return left;
    }

    public static InputStream openInputStream(String file) {
        // With no Context, a relative name cannot reach assets and falls through to the
        // file-system branch.
        return openInputStream(file,null);
    }
    public static InputStream openInputStream(String file,Context context) {
        if (TextUtils.isEmpty(file)) {
            return null;
        } else {
            InputStream bis = null;
            InputStream in = null;

            try {
                // Assets are used only for a relative name with a Context; a path starting with
                // "/" is always read from disk, as is a relative name when context is null, which
                // java.io.File resolves against the working directory.
                if (!file.startsWith("/") && context != null) {
                    in = context.getAssets().open(file);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // A path containing "thumb" anywhere is copied byte for byte; every other path
                    // goes through FileUtils.decryptStream, which writes its result into out.
                    if (file.contains("thumb")){
                        byte[] bytes = new byte[1024];
                        int length;
                        while ((length = in.read(bytes)) != -1) {
                            out.write(bytes, 0, length);
                        }
                    }else{
                        FileUtils.decryptStream(in, out);
                    }
                    byte[] bytes = out.toByteArray();
                    bis = new ByteArrayInputStream(bytes);
                    out.close();
                } else {
                    File source = new File(file);
                    // A missing file leaves bis null, so the method returns null instead of
                    // throwing.
                    if (source.exists()) {
                        in = new FileInputStream(source);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        if (file.contains("thumb")){
                            byte[] bytes = new byte[1024];
                            int length;
                            while ((length = in.read(bytes)) != -1) {
                                out.write(bytes, 0, length);
                            }
                        }else {
                            FileUtils.decryptStream(in, out);
                        }
                        byte[] bytes = out.toByteArray();
                        bis = new ByteArrayInputStream(bytes);
                        out.close();
                    }
                }
            } catch (Throwable e){
                // Any Throwable from the asset lookup, the read or decryptStream is swallowed
                // here; bis is still null at that point because it is assigned only after all
                // bytes are read, and the finally block still closes in.
                return bis;
            }finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closing a ByteArrayInputStream has no effect, so the stream returned below stays
                // readable after this close.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bis;
        }
    }

    /**
     * Same source choice and in-memory buffering as openInputStream, but every path, thumb or not,
     * is copied raw in 1024-byte chunks; it returns null for an empty name, a missing file or any
     * Throwable.
     */
    public static InputStream openInputStreamWithoutDecrypt(String file,Context context) {
        if (TextUtils.isEmpty(file)) {
            return null;
        } else {
            InputStream bis = null;
            InputStream in = null;

            try {
                if (!file.startsWith("/") && context != null) {
                    in = context.getAssets().open(file);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = in.read(bytes)) != -1) {
                        out.write(bytes, 0, length);
                    }

                    // The bytes variable is reused to hold the full content once the copy loop
                    // ends.
                    bytes = out.toByteArray();
                    bis = new ByteArrayInputStream(bytes);
                    out.close();
                } else {
                    File source = new File(file);
                    if (source.exists()) {
                        in = new FileInputStream(source);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        int length;
                        while ((length = in.read(bytes)) != -1) {
                            out.write(bytes, 0, length);
                        }

                        bytes = out.toByteArray();
                        bis = new ByteArrayInputStream(bytes);
                        out.close();
                    }
                }
            } catch (Throwable e){
                return bis;
            }finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bis;
        }
    }

    /**
     * A null progress listener means no progress callbacks are posted.
     */
    public static void unzipByAsyncTask(final String zipPath, String outPutPath, FileUtils.OnUnzipListener listener) {
        unzipByAsyncTask(zipPath,outPutPath,listener,null);
    }

    /**
     * Both listeners are null, so the unzip runs with no callbacks at all.
     */
    public static void unzipByAsyncTask(final String zipPath, String outPutPath) {
        unzipByAsyncTask(zipPath,outPutPath,null,null);
    }

    public static void unzipByAsyncTask(final String zipPath, String outPutPath, FileUtils.OnUnzipListener listener, final FileUtils.OnUnzipProgressListener progressListener) {
        // 判断目录是否以"/"结尾
        outPutPath = outPutPath.endsWith("/") ? outPutPath : outPutPath + "/";
        // After the slash above, entry names can be appended directly, e.g. "/sdcard/out" with
        // entry "a/b.png" gives "/sdcard/out/a/b.png"; the final copy lets the anonymous Runnable
        // capture it.
        final String finalOutPutPath = outPutPath;
        // The method returns at once; results reach the caller only through the listeners, and
        // each callback is posted to the main thread.
        DimenUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("FileUtils", "unzip : " + zipPath);
                // 如果目标目录不存在，则创建
                boolean mkdFlag = false;
                File outPutDir = new File(finalOutPutPath);
                // mkdFlag records that this call created the directory, so only the file-not-found
                // path deletes it; a directory that already existed is never removed.
                if (!outPutDir.isDirectory()) {
                    outPutDir.mkdirs();
                    mkdFlag = true;
                }
                FileInputStream fis;
                try {
                    fis = new FileInputStream(new File(zipPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        DimenUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUnzipFail(zipPath, "file not found");
                            }
                        });
                    }
                    // remove the directory created above
                    if (mkdFlag) {
                        FileUtils.deleteRecursively(outPutDir.getPath());
                    }
                    return;
                }

                // 定义文件总长度
                int fileLength = 0;
                // The archive is opened a second time just to total the sizes; if that fails,
                // fileLength stays 0, so no progress is posted while extraction still runs.
                try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipPath)) {
                    // The total is the inflated size of all entries, the unit fileReadLength counts.
                    fileLength = (int) zipFile.stream().mapToLong(ZipEntry::getSize).sum();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The FileInputStream opened above is wrapped here, so closing zipIn in the
                // finally block also closes fis.
                ZipInputStream zipIn = new ZipInputStream(fis);
                try {
                    ZipEntry entry;
                    // 记录文件当前长度
                    long fileReadLength = 0;
                    while ((entry = zipIn.getNextEntry()) != null) {
                        String outFileName = finalOutPutPath + entry.getName();
                        // skip entries that would end up outside the output directory
                        if (!new File(outFileName).getCanonicalPath().startsWith(outPutDir.getCanonicalPath() + File.separator)) {
                            // Example: with output "/data/out/", entry "../x.txt" resolves to
                            // "/data/x.txt", which lacks the "/data/out/" prefix, so it is skipped
                            // without failing the unzip.
                            continue;
                        }
                        if (entry.isDirectory()) {
                            File dir = new File(outFileName);
                            if (!dir.isDirectory()) {
                                dir.mkdirs();
                            }
                        } else {
                            // Parent directories are created through FileUtils.getOrCreateFile
                            // before the stream is opened on the same path.
                            FileUtils.getOrCreateFile(outFileName);
                            // Passing false truncates a file that already exists at this path
                            // instead of appending to it.
                            FileOutputStream fos = new FileOutputStream(outFileName, false);
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = zipIn.read(buffer)) != -1) {
                                // These final copies exist for the Runnable; the reported count
                                // already includes the current chunk, and each chunk of up to 4096
                                // bytes posts its own callback to the main thread.
                                final long finalReadLength = fileReadLength + len;
                                final long finalFileLength = fileLength;
                                if (fileLength > 0) {
                                    if (progressListener != null) {
                                        DimenUtils.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressListener.onProgress(zipPath, finalReadLength, finalFileLength);
                                            }
                                        });
                                    }
                                }
                                fileReadLength += len;
                                fos.write(buffer, 0, len);
                            }
                            // closeEntry finishes the current entry before getNextEntry moves on
                            // to the next one.
                            zipIn.closeEntry();
                            fos.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        DimenUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUnzipFail(zipPath, " IO exception ");
                            }
                        });
                    }
                    // Returning here skips the success callback; files already written stay on
                    // disk and the output directory is not removed.
                    return;
                } finally {
                    try {
                        zipIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when the loop above ended without an exception.
                if (listener != null) {
                    DimenUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUnzipSuccess(zipPath);
                        }
                    });
                }
            }
        });
    }

}
