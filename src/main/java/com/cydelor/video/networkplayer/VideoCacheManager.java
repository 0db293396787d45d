/*
 * Holds one lazily built HttpProxyCacheServer that all players share through Holder.INSTANCE,
 * storing files in a video-cache folder under the external cache directory. The first context
 * passed decides the directory; later calls return the same server whatever context they pass.
 */
package com.cydelor.video.networkplayer;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

public class VideoCacheManager {

    private HttpProxyCacheServer cacheServer;
    private File cacheDirectory;

    static class Holder {
        static final VideoCacheManager INSTANCE = new VideoCacheManager();
    }

    public HttpProxyCacheServer getCacheServer(Context context) {
        if (cacheServer == null) {
            if (cacheDirectory == null) {
                cacheDirectory = new File(context.getExternalCacheDir(), "video-cache");
            }
            // Built from the application context, so the long-lived server holds no shorter-lived
            // context.
            HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(context.getApplicationContext());
            builder.cacheDirectory(cacheDirectory);
            cacheServer = builder.build();
        }
        return cacheServer;
    }
}
