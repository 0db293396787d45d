/*
 * File helpers that turn a path into a File under a freshly made parent directory, copy a stream
 * with each byte's bits inverted, delete a file or a whole directory tree, and read the _data
 * column of a content Uri. Three listener interfaces declare callbacks for unzip results, unzip
 * progress and generic success or failure.
 */
package com.cydelor.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
  public static File getOrCreateFile(String path)
  {
    // The path must have a parent directory, since the parent's path is used before the emptiness
    // check.
    File dir = new File(path).getParentFile();
    String directDir = dir.getPath() + "/";
    boolean emptyPath = app.helpers.AppHelpers.isEmpty(path);
    if (!emptyPath)
    {
      int start = path.lastIndexOf(File.separator);
      if (start != -1)
      {
        // Keeps only the last name: "/a/b/c.txt" becomes directory "/a/b/" and name "c.txt".
        path = path.substring(start + 1);
      }
    }
    dir = new File(directDir);
    if (!dir.exists())
    {
      // The mkdirs result is not checked; only the directory is created, while the returned File
      // itself is not.
      dir.mkdirs();
    }
    File targetFile = new File(dir, path);
    return targetFile;
  }

  // Copies the stream while inverting every byte
  public static void decryptStream(InputStream in, OutputStream os) throws IOException
  {
    byte[] buffer = new byte[1024];

    int len;
    while((len = in.read(buffer)) != -1) {
      for (int i = 0; i < len; i++) {
        // XOR with all ones flips every bit, so 0x0F becomes 0xF0, and running the routine twice
        // restores the input. Neither stream is closed here.
        buffer[i] = ((byte)(buffer[i] ^ 0xFFFFFFFF));
      }
      os.write(buffer, 0, len);
    }
  }

  public static boolean deleteRecursively(String path)
  {
    if ((app.helpers.AppHelpers.isEmpty(path)) || (path.trim().length() == 0)) {
      // Nothing to delete counts as success, and so does a path that does not exist.
      return true;
    }
    File root = new File(path);

    if (!root.exists()) {
      return true;
    }

    // A path that is neither a file nor a directory returns false.
    boolean result = false;
    if (root.isFile()) {
      result = root.delete();
    } else if (root.isDirectory()) {
      File[] files = root.listFiles();
      for (File file : files)
      {
        if (file.isFile()) {
          // Child results are ignored, but any child left behind makes the final root.delete fail,
          // so the result is false.
          file.delete();
        } else if (file.isDirectory()) {
          deleteRecursively(file.getAbsolutePath());
        }
      }
      result = root.delete();
    }
    return result;
  }

  public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
  {
    Cursor cursor = null;
    String column = "_data";

    String[] projection = { column };
    try
    {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if ((cursor != null) && (cursor.moveToFirst()))
      {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, and the
        // catch turns that into null.
        int index = cursor.getColumnIndexOrThrow(column);
        String str = cursor.getString(index);
        return str;
      }
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Reached with no cursor, no rows or a caught exception; the finally block closes the cursor
    // on every path, including the early return.
    return null;
  }

  public static abstract interface OnUnzipListener
  {
    public abstract void onUnzipSuccess(String zipPath);

    public abstract void onUnzipFail(String zipPath, String msg);
  }

  public static abstract interface OnUnzipProgressListener
  {
    public abstract void onProgress(String zipPath, long readLength, long fileLength);
  }

  public static abstract interface ResultCallback
  {
    public abstract void onSuccess(String paramString1, String paramString2);

    public abstract void onFailure(String paramString);
  }
}
