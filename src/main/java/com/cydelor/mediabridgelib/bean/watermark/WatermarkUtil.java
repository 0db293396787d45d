/*
 * Computes where, and how large, to draw a watermark on collages and filtered images. Each method
 * takes the watermark height as a target size divided by the watermark scale. The width then
 * follows the image's aspect ratio. The static mode, set through setMode and shared by all
 * callers, chooses how getFilterWatermarkPosition places the rectangle vertically.
 */
package com.cydelor.mediabridgelib.bean.watermark;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class WatermarkUtil {

    public static final int MODE_SWEETSELIFE = 1;
    public static final int MODE_SWEETSNAP = 2;

    public static String KEY_WATERMARK_THUMB1 = "key_watermark_new_thumb1";
    public static String KEY_WATERMARK_THUMB2 = "key_watermark_new_thumb2";
    public static String KEY_WATERMARK_THUMB3 = "key_watermark_new_thumb3";
    public static String KEY_WATERMARK_THUMB4 = "key_watermark_new_thumb4";
    public static String KEY_WATERMARK_THUMB5 = "key_watermark_new_thumb5";
    public static String SP_NAME = "config_pref";
    /**
     * Shared static state: a setMode call changes the placement for every later
     * getFilterWatermarkPosition call.
     */
    private static int mMode = MODE_SWEETSELIFE;

    /**
     * An int second argument selects this overload rather than the float ratio one.
     */
    public static RectF getCollageWatermarkPosition(final int totalSize, final int borderSize, final Watermark watermark, final Resources resources) {
        final int srcWidth = watermark.getWidth(resources);
        final int srcHeight = watermark.getHeight(resources);
        final int height = (int) ((totalSize * 2 + borderSize) / watermark.mScale);

        // Multiplying before dividing keeps integer precision while keeping the source aspect
        // ratio.
        final int width = srcWidth * height / srcHeight;

        final int left = width / 10;
        // Example: totalSize 1000, borderSize 100, scale 30 and a 200x100 image give height
        // 2100/30 = 70, width 140, left 14 and top 100-70-14 = 16.
        final int top = borderSize - height - left;

        return new RectF(left, top, left + width, top + height);
    }

    public static RectF getCollageWatermarkPosition(final int totalSize, final float ratio, final Watermark watermark, final Resources resources) {
        final int srcWidth = watermark.getWidth(resources);
        final int srcHeight = watermark.getHeight(resources);
        // The image width is totalSize scaled by ratio, and top is measured down from totalSize.
        final int imgWidth = (int) (totalSize * ratio);
        final int height = (int) ((imgWidth * 2 + totalSize) / watermark.mScale);

        final int width = srcWidth * height / srcHeight;

        final int left = width / 10;
        final int top = totalSize - height - left;

        return new RectF(left, top, left + width, top + height);
    }

    public static RectF getCollageWatermarkPositionForModeView(final int totalSize, final float ratio, final Watermark watermark, final Resources resources,
                                                               RectF photoRect) {
        final int srcWidth = watermark.getWidth(resources);
        final int srcHeight = watermark.getHeight(resources);
        int imgWidth = 0;
        int imgHeight = 0;

        // A landscape or square ratio takes the photo's width and derives the height; a portrait
        // ratio takes its height and derives the width.
        if (ratio >= 1f) {
            imgWidth = (int) photoRect.width();
            imgHeight = (int) (imgWidth / ratio);
        } else {
            imgHeight = (int) photoRect.height();
            imgWidth = (int) (imgHeight * ratio);
        }

        // The extra factor of 1.3 makes this watermark smaller than the other collage sizes for
        // the same scale.
        final int height = (int) ((imgWidth * 2 + imgHeight) / (watermark.mScale * 1.3f));

        final int width = srcWidth * height / srcHeight;

        final int top;
        final int left;
        final int margin = (width + height) / 10;

        // Example: photoRect 0,0,1000,800, ratio 1.25, scale 30 and a 200x100 image give height
        // 2800/39 = 71, width 142, margin 21, left 837 and top 800-71-21 = 708.
        if (ratio >= 1f) {
            left = imgWidth - width - margin;
            top = (int) ((photoRect.height() + imgHeight) / 2 - height - margin + photoRect.top);
        } else {
            left = (int) ((photoRect.width() + imgWidth) / 2 - width - margin);
            top = (int) (imgHeight - height - margin + photoRect.top);
        }

        return new RectF(left, top, left + width, top + height);
    }

    public static Matrix getFilterWatermarkMatrix(final Resources resources, final Watermark watermark, final Rect totalRect) {
        final Matrix matrix = new Matrix();
        // Passes totalRect as the content rect as well, so the SWEETSNAP offset
        // (contentRect.height() - totalHeight) / 2 is zero.
        final Rect location = getFilterWatermarkPosition(resources, watermark, totalRect, totalRect);

        // Scales by the total size over the watermark size, then shifts by the watermark offset
        // divided by its size.
        matrix.postScale(1.f * totalRect.width() / location.width(), 1.f * totalRect.height() / location.height());
        matrix.postTranslate(-1.f * location.left / location.width(), -1.f * location.top / location.height());

        return matrix;
    }

    public static Rect getFilterWatermarkPosition(final Resources resources, final Watermark watermark, final Rect totalRect, final Rect contentRect) {
        final int totalWidth = totalRect.width();
        final int totalHeight = totalRect.height();
        final int height = (int) ((totalWidth * 2 + totalHeight) / watermark.mScale);

        final int width = watermark.getWidth(resources) * height / watermark.getHeight(resources);
        // The Builder's left and bottom values are scaled by the same factor as the image.
        // Example: total 1080x1920, scale 30 and a 200x100 image give height 136, width 272, left
        // 40 and bottom 27.
        final int left = (int) ((width * 1.f) / watermark.getWidth(resources) * watermark.mLeft);
        final int bottom = (int) ((width * 1.f) / watermark.getWidth(resources) * watermark.mBottom);

        Rect watermarkRect;

        if (mMode == MODE_SWEETSNAP) {
            // vertically offset by half the difference between content and total height
            watermarkRect = new Rect(contentRect.left + left,
                    contentRect.top + totalHeight - height - bottom + (contentRect.height() - totalHeight) / 2,
                    contentRect.left + left + width,
                    contentRect.top + totalHeight - bottom + (contentRect.height() - totalHeight) / 2
            );
        } else {
            // Other modes anchor the bottom edge to totalRect.bottom and ignore the vertical
            // position of contentRect.
            watermarkRect = new Rect(contentRect.left + left, totalRect.bottom - height - bottom, contentRect.left +
                    left + width, totalRect.bottom - bottom);
        }
        return watermarkRect;
    }

    public static void setMode(int mode) {
        mMode = mode;
    }

}
