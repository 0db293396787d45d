package com.melnetor.trans;

import android.graphics.Bitmap;

/** Image format conversions. */
public class ImageTransUtil {
    /**
     * Writes the bitmap's top-left (width & ~1) x (height & ~1) pixels into nv21 as NV21 with
     * BT.601 limited-range colours: the Y plane, then one V,U pair per 2x2 block taken from its
     * top-left pixel. nv21 must hold at least w * h * 3 / 2 bytes for those even sizes.
     */
    public static void compressBitmapToNv21(Bitmap bitmap, byte[] nv21) {
        // Masking with ~1 drops an odd last column or row, for example 101x75 becomes 100x74, so
        // every chroma pair covers a full 2x2 block.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Chroma follows the Y plane: for 100x74 it starts at 7400 and ends at 11100, which is 100
        // * 74 * 3 / 2.
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Y lies in 16..235, for example white gives ((220 * 255 + 128) >> 8) + 16 = 235;
                // the cast keeps the unsigned bit pattern.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // NV21 puts V before U in each pair.
                    nv21[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
