/*
 * Immutable description of a watermark: its image and thumbnail resource ids, left and bottom
 * offsets, and a scale divisor, all set through the nested Builder. Equality rests on the two
 * resource ids only. Each size query decodes just the image bounds from the given Resources.
 */
package com.cydelor.mediabridgelib.bean.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Watermark {

    public final int mBottom;
    public final int mLeft;
    public final float mScale;

    public final int mImageResId;
    public final int mThumbResId;

    private Watermark(final int imageResId, final int thumbResId, final int left, final int bottom, final float scale) {
        mImageResId = imageResId;
        mThumbResId = thumbResId;
        mLeft = left;
        mBottom = bottom;
        mScale = scale;
    }

    /**
     * Offsets and scale are ignored, so two watermarks with the same ids but different placement
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Watermark watermark = (Watermark) o;

        if (mImageResId != watermark.mImageResId) {
            return false;
        }
        if (mThumbResId != watermark.mThumbResId) {
            return false;
        }

        return true;
    }

    public int getHeight(final Resources resources) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without allocating pixels, and it is
        // repeated on every call.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, mImageResId, opts);

        return opts.outHeight;
    }

    public Bitmap getImage(final Resources resources) {
        return BitmapFactory.decodeResource(resources, mImageResId);
    }

    public int getWidth(final Resources resources) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, mImageResId, opts);

        return opts.outWidth;
    }

    @Override
    public int hashCode() {
        // Uses the same two ids as equals, so equal watermarks share a hash.
        int result = mImageResId;
        result = 31 * result + mThumbResId;
        return result;
    }

    /**
     * Starts from left 30, bottom 20 and scale 30. Each setter returns the builder, so calls can
     * be chained before build.
     */
    public static class Builder {

        private int mLeft = 30;

        private int mBottom = 20;

        /**
         * Used as a divisor by the WatermarkUtil size formulas, so a larger value gives a smaller
         * watermark.
         */
        private float mScale = 30.f;

        private int mImageResId;
        private int mThumbResId;

        public Builder(int imageResId, int thumbResId) {
            mImageResId = imageResId;
            mThumbResId = thumbResId;
        }

        public Builder bottom(final int bottom) {
            mBottom = bottom;
            return this;
        }

        public Watermark build() {
            return new Watermark(mImageResId, mThumbResId, mLeft, mBottom, mScale);
        }

        public Builder left(final int left) {
            mLeft = left;
            return this;
        }

        public Builder scale(final float scale) {
            mScale = scale;
            return this;
        }
    }
}
