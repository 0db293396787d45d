/*
 * Wraps one ExoPlayer that plays one media source at a time, optionally through the shared caching
 * proxy from VideoCacheManager, and reports readiness to a PlayerEventListener. The constructor
 * registers a PlayerListenerAdapter, which reads and writes the package-visible prepared and
 * eventListener fields to turn a source update followed by STATE_READY into one onPrepared call.
 * For cached network sources, the proxy URL is looked up on a background thread. The source is
 * then prepared on the main thread under the lock that release also holds, and only if currentPath
 * still names it. After release the player is null and the methods return early.
 */
package com.cydelor.video.networkplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkPlayer {

    /**
     * Shared by all instances; its threads run the proxy URL lookups.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * The source last passed to setDataSource, before proxying. It drops stale background results
     * and is the key for cache listener registration.
     */
    private String currentPath;
    /**
     * Set by the adapter when a new source arrives and cleared when the adapter reports
     * onPrepared.
     */
    boolean prepared = false;

    private Context context;
    private ExoPlayer player;
    private ProgressiveMediaSource.Factory mediaSourceFactory;

    PlayerEventListener eventListener;

    private CacheListener cacheListener;
    private HttpProxyCacheServer cacheServer;

    private boolean playWhenReady = false;
    private boolean looping = false;

    /**
     * Held by release and by the posted prepare step so the two never interleave.
     */
    private final Object lock = new Object();
    /**
     * Created lazily by the first background lookup and posts to the main looper.
     */
    private Handler mainHandler;



    public NetworkPlayer(Context context, int minBufferMs, int maxBufferMs) {
        this.context = context;
        Log.d("NetworkPlayer", "init");
        // Both start thresholds equal minBufferMs, which keeps them within the limit
        // DefaultLoadControl checks; with 1000 and 5000, playback starts, and resumes after a
        // stall, once one second is buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, minBufferMs, minBufferMs)
                .build();
        player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .build();
        if (player != null) {
            // Playback starts by itself as soon as a source is ready.
            playWhenReady = true;
            player.setPlayWhenReady(true);
        }
        player.addListener(new PlayerListenerAdapter(this));
    }

    /**
     * Does nothing after release, which covers a prepare step that was posted before release ran.
     */
    private void prepareSource(String rawPath) {
        Log.d("NetworkPlayer", "raw_path :" + rawPath);
        if (player == null) {
            return;
        }
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context));
        }
        ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(rawPath));
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public float getVolume() {
        if (player == null) {
            return 0f;
        }
        return player.getVolume();
    }

    public void pause() {
        Log.d("NetworkPlayer", "pause");
        if (player == null) {
            return;
        }
        player.pause();
    }

    public void release() {
        synchronized (lock) {
            if (player != null) {
                // Stops and clears the media before releasing; the event listener is removed
                // explicitly.
                player.stop();
                player.clearMediaItems();
                if (eventListener != null) {
                    player.removeListener(eventListener);
                }
                player.release();
                player = null;
            }
            // The cache server is shared (VideoCacheManager), so only this player's listener leaves it.
            if (cacheListener != null && cacheServer != null) {
                cacheServer.unregisterCacheListener(cacheListener);
                cacheListener = null;
                cacheServer = null;
            }
            mediaSourceFactory = null;
            // With context and player gone, later calls find a null player and return.
            context = null;
        }
    }

    public void seekTo(long positionMs) {
        if (player == null) {
            return;
        }
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player == null) {
            return;
        }
        this.playWhenReady = playWhenReady;
        player.setPlayWhenReady(playWhenReady);
    }

    public void setCacheListener(CacheListener listener) {
        if (player == null) {
            return;
        }
        // A different listener replaces the old one; once a source is set, the new one is tied to its URL.
        if (cacheListener != null && cacheListener != listener) {
            // With no server yet there is nothing to unregister, so one is fetched for the
            // registration below; a first listener is only stored until setDataSource fetches the
            // server.
            if (cacheServer == null) {
                cacheServer = VideoCacheManager.Holder.INSTANCE.getCacheServer(context);
            } else {
                cacheServer.unregisterCacheListener(cacheListener);
            }
        }
        this.cacheListener = listener;
        if (listener != null && cacheServer != null && currentPath != null) {
            cacheServer.registerCacheListener(listener, currentPath);
        }
    }


    public void setDataSource(String path, boolean cache) {
        if (player == null) {
            return;
        }
        Log.d("NetworkPlayer", "path :" + path + ", cache:" + cache);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Only network URLs with caching enabled go through the proxy; everything else is prepared
        // directly and synchronously.
        if (cache && (path.startsWith("http://") || path.startsWith("https://"))) {
            if (cacheServer != null) {
                // Switches the registration only when the URL changes.
                if (cacheListener != null && currentPath != null && !currentPath.equals(path)) {
                    cacheServer.unregisterCacheListener(cacheListener, currentPath);
                    cacheServer.registerCacheListener(cacheListener, path);
                }
            } else {
                cacheServer = VideoCacheManager.Holder.INSTANCE.getCacheServer(context);
                if (cacheListener != null) {
                    cacheServer.registerCacheListener(cacheListener, path);
                }
            }
            // A fully cached file is reported at 100 percent right away.
            if (cacheListener != null && cacheServer.isCached(path)) {
                cacheListener.onCacheAvailable(cacheServer.getCacheFile(path), path, 100);
            }
            // resolve the proxy url off the main thread, then prepare on the main thread
            EXECUTOR.submit(() -> {
                String proxyUrl = cacheServer.getProxyUrl(path);
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(() -> {
                    synchronized (lock) {
                        // A later setDataSource with another path has replaced this request.
                        if (path.equals(currentPath)) {
                            prepareSource(proxyUrl);
                        }
                    }
                });
            });
        } else {
            prepareSource(path);
        }
        // Set after the lookup is queued, and the posted step compares against it. Calls with path
        // A then path B before A's lookup returns leave currentPath as B, so A's result is ignored
        // and only B is prepared.
        currentPath = path;
    }


    public void setEventListener(PlayerEventListener listener) {
        if (player == null) {
            return;
        }
        // Removes the previous listener before adding the new one, so only one is attached;
        // passing null just detaches.
        if (eventListener != null) {
            player.removeListener(eventListener);
        }
        eventListener = listener;
        if (eventListener != null) {
            player.addListener(eventListener);
        }
    }


    public void setLooping(boolean looping) {
        if (player == null) {
            return;
        }
        this.looping = looping;
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }


    public void setVolume(float volume) {
        if (player == null) {
            return;
        }
        player.setVolume(volume);
    }

    public void start() {
        Log.d("NetworkPlayer", "start");
        if (player == null) {
            return;
        }
        // Always restarts from position 0 rather than resuming from the current position.
        player.seekTo(0);
        player.play();
    }

    public void stop() {
        Log.d("NetworkPlayer", "stop");
        if (player == null) {
            return;
        }
        player.stop();
        // Clearing the media items means setDataSource must run again before anything plays.
        player.clearMediaItems();
    }
}
