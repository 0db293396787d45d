/*
 * Lazily decodes one watermark bitmap from an app resource and caches it in a single process-wide
 * instance reached through getInstance.
 */
package com.lanrovo.face_ai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import face.swap.changer.R;

public class WatermarkManager {

    private Bitmap watermark;
    /**
     * Must be set before the first getWatermarkBmp call, or that call throws.
     */
    public Context context = null;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization runs it once.
     */
    private static class SingletonHolder {
        private static final WatermarkManager INSTANCE = new WatermarkManager();
    }

    public static WatermarkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Bitmap getWatermarkBmp() {
        // Decoded on first use only; later calls return the same Bitmap object.
        if (watermark == null) {
            watermark = BitmapFactory.decodeResource(context.getResources(), R.mipmap.story_watermark);
        }
        return watermark;
    }
}
