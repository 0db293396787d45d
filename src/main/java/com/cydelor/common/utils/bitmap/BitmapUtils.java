/*
 * Decodes images from a content Uri or a file path into ARGB_8888 bitmaps. Each image is
 * downsampled so its pixel count fits a requested width×height area, then rotated by the
 * orientation ExifUtils reports. A decode first reads only the bounds (readUriBounds or
 * readPathBounds) and derives an inSampleSize from them. It then decodes the pixels and passes the
 * result through rotateBitmap, copying to ARGB_8888 whenever the config differs. saveJpeg writes a
 * bitmap back out as JPEG.
 */
package com.cydelor.common.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.cydelor.common.utils.ExifUtils;
import com.cydelor.common.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 功能：Bitmap操作辅助类
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * @param uri       图片的uri.
     * @param context   上下文.
     * @param oriWidth  期望解析的宽度.
     * @param oriHeight 期望解析的高度.
     * @return An bitmap corresponding to the desired value.
     * @description 解析指定uri的图片文件.
     */
    public static Bitmap decodeUri(Uri uri, Context context, int oriWidth, int oriHeight) {
        // A null uri returns null before any stream is opened.
        if (uri == null) {
            return null;
        }
        InputStream is = null;
        Bitmap bmp = null;
        try {
            // The scale loop compares pixel areas, not sides: it raises scale until
            // width*height/scale² is at most oriWidth*oriHeight. For a 4000×3000 image and a
            // 1024×1024 target (1,048,576 px), scale 2 gives 3,000,000, 3 gives 1,333,333 and 4
            // gives 750,000, so inSampleSize becomes 4. If the bounds could not be read the Rect
            // is empty, s is 0 and scale stays 1.
            Rect re = readUriBounds(uri, context);
            int w = oriWidth * oriHeight;
            int s = re.width() * re.height();
            int scale = 1;
            while (s > w) {
                scale++;
                s = re.width() * re.height() / scale / scale;
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = scale;
            opt.inPreferredConfig = Config.ARGB_8888;
            is = context.getContentResolver().openInputStream(uri);
            // readUriBounds closes its own stream, so a second stream is opened for the real
            // decode.
            bmp = BitmapFactory.decodeStream(is, null, opt);
        } catch (FileNotFoundException e1) {
            // A missing file or an out-of-memory error during decode is only logged; bmp stays
            // null and the method returns null below.
            LogUtils.d(TAG, "FileNotFoundException: " + uri);
        } catch (OutOfMemoryError err) {
            LogUtils.d(TAG, "OutOfMemoryError: " + uri);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // inPreferredConfig is only a preference, so a bitmap decoded in another config is copied
        // into a mutable ARGB_8888 bitmap and the original is recycled.
        if (bmp != null && bmp.getConfig() != Config.ARGB_8888) {
            Bitmap bmpr = bmp.copy(Config.ARGB_8888, true);
            bmp.recycle();
            bmp = bmpr;
        }
        if (bmp == null) {
            return null;
        }
        // rotateBitmap may return a new bitmap and recycle the old one, so the config is checked
        // again after it.
        int rotation = ExifUtils.getRotationFromUri(uri, context);
        bmp = rotateBitmap(bmp, rotation);

        if (bmp == null) {
            return null;
        }
        if (bmp.getConfig() != Config.ARGB_8888) {
            Bitmap bmpr = bmp.copy(Config.ARGB_8888, true);
            bmp.recycle();
            bmp = bmpr;
        }
        return bmp;
    }

    /**
     * @param path      路径.
     * @param oriWidth  期望解析的宽度.
     * @param oriHeight 期望解析的高度.
     * @return An bitmap corresponding to the desired value.
     * @description 解析指定path的图片文件.
     */
    public static Bitmap decodePath(String path, int oriWidth, int oriHeight) {
        // Same area-based sample-size search as decodeUri, driven by the file's bounds.
        Rect re = readPathBounds(path);
        int w = re.width();
        int h = re.height();

        int s = w * h;
        int scale = 1;
        while (s > (oriWidth * oriHeight)) {
            scale++;
            s = w * h / scale / scale;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        opt.inPreferredConfig = Config.ARGB_8888;
        // decodeFile returns null when the file cannot be decoded; that null skips the conversion
        // and is returned below.
        Bitmap bmp = BitmapFactory.decodeFile(path, opt);

        if (bmp != null && bmp.getConfig() != Config.ARGB_8888) {
            Bitmap bmpr = bmp.copy(Config.ARGB_8888, true);
            bmp.recycle();
            bmp = bmpr;
        }
        if (bmp == null) {
            return null;
        }

        // Orientation is read from the file path here rather than through a ContentResolver.
        int rotation = ExifUtils.getRotationFromPath(path);
        bmp = rotateBitmap(bmp, rotation);

        if (bmp == null) {
            return null;
        }
        if (bmp.getConfig() != Config.ARGB_8888) {
            Bitmap bmpr = bmp.copy(Config.ARGB_8888, true);
            bmp.recycle();
            bmp = bmpr;
        }
        return bmp;
    }

    /**
     * @param uri     The file uri be read, 文件的uri.
     * @param context The context, context.
     * @return The bounds of the file, 文件尺寸.
     * @description 读取文件的尺寸.
     */
    private static Rect readUriBounds(Uri uri, Context context) {
        // Only right and bottom are set, so width() and height() equal the image size with left
        // and top at 0. If the uri cannot be opened, the Rect stays all zero.
        Rect re = new Rect();
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeStream fill outWidth and outHeight without allocating
            // pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opt);
            re.right = opt.outWidth;
            re.bottom = opt.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return re;
    }

    /**
     * @param path The path of the file, 文件路径.
     * @return The bounds of the file, 文件尺寸.
     * @description 读取文件的尺寸.
     */
    public static Rect readPathBounds(String path) {
        // Path counterpart of readUriBounds, used by decodePath.
        Rect re = new Rect();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        re.right = opt.outWidth;
        re.bottom = opt.outHeight;
        return re;
    }

    /**
     * @param src The bitmap be rotated, 原始文件.
     * @param deg The rotation.
     * @return The rotated bitmap, 旋转后的文件.
     * @description 旋转图片.
     */
    public static Bitmap rotateBitmap(Bitmap src, int deg) {
        // When deg is 0, the same bitmap is returned untouched.
        Bitmap result = src;
        if (deg != 0) {
            Matrix mat = new Matrix();
            // The rotation pivots on the bitmap centre. createBitmap sizes the output to the
            // rotated bounds, so turning a 400×300 bitmap by 90 degrees yields 300×400.
            mat.setRotate((float) deg, (float) src.getWidth() / 2, (float) src.getHeight() / 2);
            try {Bitmap bmpr = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
                result = bmpr;
                // createBitmap can return src itself; recycling only when a new bitmap was made
                // keeps the returned one usable.
                if (bmpr != src) {
                    src.recycle();
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory the unrotated source is returned, still valid because it was
                // not recycled.
                result = src;
            }
        }
        return result;
    }

    /**
     * @param src  The bitmap to be saved. 需要保存的图片.
     * @param path The save path. 图片的路径.
     * @return The result of saving, 是否保存成功.
     * @description 保存jpg文件.
     */
    public static boolean saveJpeg(Bitmap src, String path) {
        // Any existing file at path is replaced. The method returns false when the file cannot be
        // opened or written.
        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 on JPEG's 0–100 scale.
            src.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
