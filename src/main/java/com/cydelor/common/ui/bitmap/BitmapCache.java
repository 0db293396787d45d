package com.cydelor.common.ui.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.helpers.AppHelpers;
import androidx.collection.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoded images by path (a file, else an asset), kept in an LRU weighted by byte size. Callers
 * recycle what they get, so each call hands out a copy and the cached bitmap stays untouched.
 */
public final class BitmapCache {
    /**
     * The budget is 5,000,000 bytes. A 1000 × 1000 ARGB_8888 image weighs 4,000,000, and one over
     * the budget is evicted as soon as it is put, so it is decoded again on every call.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(5000000) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private BitmapCache() {
    }

    /** A new mutable bitmap of the image at path, or null when the path is empty or not an image. */
    public static Bitmap loadBitmap(Context context, String path) {
        if (AppHelpers.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = CACHE.get(path);
        // A cached bitmap recycled by someone else is decoded again.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = decode(context, path);
            if (bitmap == null) {
                return null;
            }
            CACHE.put(path, bitmap);
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Bitmap decode(Context context, String path) {
        // A path naming an existing file is read from disk; any other path is opened as an asset.
        if (new File(path).isFile()) {
            return BitmapFactory.decodeFile(path);
        }
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
