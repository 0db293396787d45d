/*
 * Holds Glide RequestOptions for image loads: high priority, automatic disk cache, no memory
 * cache, no hardware bitmaps, no animation and a fixed override size. On screens 480 px wide or
 * narrower, the override drops from 1024 to 640. The override size and the SharedPreferences
 * handle are static, so the first create call decides them for all later instances.
 */
package com.cydelor.common.utils.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.common.utils.DimenUtils;

import java.util.HashMap;

public final class GlideRequestConfig {
    private static int overrideWidth = 1024;
    private static int overrideHeight = 1024;
    private static SharedPreferences prefs;
    //DOC 默认加载配置
    private final RequestOptions requestOptions = new RequestOptions()
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(true)
            .disallowHardwareConfig()
            .dontAnimate()
            .override(overrideWidth, overrideHeight);
    /**
     * Entries are measured in bytes (row bytes times height), so the 5,000,000 limit below is a
     * byte budget. A 1000×1000 ARGB_8888 bitmap counts as 4,000,000 bytes, so only one such entry
     * fits.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int cache) {
            super(cache);
        }

        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    }

    private static HashMap<String, Bitmap> fixSizeMap = new HashMap<String, Bitmap>();

    private static BitmapCache fixSizeCache = new BitmapCache(5000000);


    private GlideRequestConfig(Context context) {
        // The field initializer has already used the static sizes. This branch runs only while
        // they are still 1024, narrows them to 640 on small screens and reapplies them. Because
        // the statics stay at 640, later instances start at 640 directly.
        if (overrideWidth == 1024 && overrideHeight == 1024) {
            if (DimenUtils.getScreenWidth(context) <= 480) {
                overrideWidth = 640;
                overrideHeight = 640;
                requestOptions.override(overrideWidth, overrideHeight);
            }
        }
        // Preferences are opened once, with the context of the first create call.
        if (prefs == null) {
            prefs = context.getSharedPreferences("lanrovo_glide", Context.MODE_PRIVATE);
        }
    }



    public static GlideRequestConfig create(Context context){
        return new GlideRequestConfig(context);
    }


}
