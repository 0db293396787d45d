/*
 * Finds an image's rotation in degrees from three sources. The first is a Uri: file Uris go to the
 * path reader and others to a content query. The second is a file path read through ExifInterface.
 * The third is raw JPEG bytes parsed by hand: the parser walks segment markers to the Exif block,
 * reads the TIFF byte order and first IFD, then scans its 12-byte entries for the orientation tag,
 * using readInt for every multi-byte field. The path and byte readers give 0, 90, 180 or 270, with
 * 0 on failure.
 */
package com.cydelor.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

public class ExifUtils
{
  private static final String[] ORIENTATION_PROJECTION = { "orientation" };

  public static int getRotationFromUri(Uri uri, Context context)
  {
    if ("file".equals(uri.getScheme()))
    {
      return getRotationFromPath(uri.getPath());
    }

    Cursor cursor = null;
    int orientation = 0;

    // Any exception from the query leaves 0, and the cursor is still closed in finally.
    try
    {
      cursor = context.getContentResolver().query(uri, ORIENTATION_PROJECTION,
        null, null, null);
      if (null != cursor && cursor.moveToNext())
      {
        // Only the first row's orientation column is used.
        orientation = cursor.getInt(0);
      }
    }
    catch (Exception e1)
    {
    }
    finally
    {
      if (null != cursor)
      {
        cursor.close();
      }
    }
    return orientation;
  }

  public static int getRotationFromPath(String path)
  {
    int orientation = 0;

    try
    {
      ExifInterface imageReader = new ExifInterface(path);
      // A missing tag reads as -1 and, like any other unlisted value, falls to the default of 0.
      int res = imageReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
      switch (res)
      {
        case ExifInterface.ORIENTATION_NORMAL:
        default:
          orientation = 0;
          break;
        case ExifInterface.ORIENTATION_ROTATE_90:
          orientation = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          orientation = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          orientation = 270;
          break;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return orientation;
  }

  public static int getOrientationFromExif(byte[] data)
  {
    if (data == null) return 0;

    int orientation = 0;

    boolean littleEndian = false;
    int offset = 0;
    int length = 0;

    // Walk the JPEG markers until the APP1 (Exif) segment is found
    while ((offset + 3 < data.length) && ((data[(offset++)] & 0xFF) == 255))
    {
      // The loop condition already consumed the 0xFF prefix, so this reads the marker byte itself.
      int marker = data[(offset++)] & 0xFF;

      if (marker == 255) {
        // A repeated 0xFF is padding: step back so the next pass treats it as the prefix.
        offset--;
      } else {
        // Markers 216 and 1 have no length field, so only their two marker bytes are skipped.
        if ((marker == 216) || (marker == 1)) {
          continue;
        }

        // Markers 217 and 218 end the walk with length still 0, which leads to the not-found
        // branch.
        if ((marker == 217) || (marker == 218)) {
          break;
        }

        // Segment length is big-endian and counts its own two bytes, so offset, which sits on the
        // length field, plus length ends the segment.
        length = readInt(data, offset, 2, false);
        if ((length < 2) || (offset + length > data.length)) {
          LogUtils.e("ExifUtils", "Invalid length");
          return 0;
        }

        // APP1 segment starting with "Exif\0\0"
        if ((marker == 225) && (length >= 8) &&
          (readInt(data, offset + 2, 4, false) == 1165519206) &&
          (readInt(data, offset + 6, 2, false) == 0)) {
          // Skip the 2 length bytes and 6 header bytes, leaving offset on the TIFF header and
          // length as the bytes left in the segment.
          offset += 8;
          length -= 8;
          break;
        }

        offset += length;
        // Reset so that running out of markers reaches the not-found branch.
        length = 0;
      }

    }

    if (length > 8) {
      // TIFF header: "II*\0" is little endian, "MM\0*" is big endian
      int tag = readInt(data, offset, 4, false);
      if (tag == 1229531648) {
        littleEndian = true;
      } else if (tag == 1296891946) {
        littleEndian = false;
      } else {
        LogUtils.e("ExifUtils", "Invalid byte order");
        return 0;
      }

      // The IFD offset is relative to the TIFF header, and adding 2 also skips the IFD's entry
      // count; an offset of 8 gives count 10, the smallest allowed, since the header is 8 bytes.
      int count = readInt(data, offset + 4, 4, littleEndian) + 2;
      if ((count < 10) || (count > length)) {
        LogUtils.e("ExifUtils", "Invalid offset");
        return 0;
      }
      offset += count;
      length -= count;

      // The entry count sits in the two bytes just before the first entry.
      count = readInt(data, offset - 2, 2, littleEndian);
      while (count-- > 0 && length >= 12) {
        tag = readInt(data, offset, 2, littleEndian);
        // 274 is the orientation tag
        if (tag == 274) {
          // Each entry is tag (2 bytes), type (2), count (4), then value; the short value is read
          // from the first two bytes of the value field.
          int value = readInt(data, offset + 8, 2, littleEndian);
          switch (value) {
            case ExifInterface.ORIENTATION_NORMAL:
              return 0;
            case ExifInterface.ORIENTATION_ROTATE_180:
              return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
              return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
              return 270;
          }
          // Any other orientation value is logged and treated as 0.
          LogUtils.e("ExifUtils", "Unsupported orientation");
          return 0;
        }

        offset += 12;
        length -= 12;
      }

      LogUtils.v("ExifUtils", "Orientation not found");
    } else {
      LogUtils.v("ExifUtils", "Orientation not found");
    }
    return orientation;
  }

  private static int readInt(byte[] src, int offset, int length, boolean littleEndian)
  {
    // Builds an int from length bytes: big-endian reads forward and little-endian reads from the
    // last byte back, so bytes 0x12 0x34 give 0x1234 and 0x3412 respectively. Callers keep offset
    // + length within src, and past 4 bytes the earliest bytes shift out.
    int result = 0;
    int i = offset;
    int j;
    if (littleEndian) {
      i = offset + length - 1;
      for (j = -1; length-- > 0; ) {
        result = result << 8 | src[i] & 0xFF;
        i += j;
       }
    }
    else {
      for (j = 1; length-- > 0; ) {
        result = result << 8 | src[i] & 0xFF;
        i += j;
      }
    }
    return result;
  }
}
