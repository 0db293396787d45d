/*
 * Plays a video in a PlayerView with its own SimpleExoPlayer. Paths starting with http or https go
 * through the shared caching proxy from VideoCacheManager, and other paths go to the player as
 * given. Buffer settings become a LoadControl, and each LoadControl change goes through
 * setLoadControl, which releases the current player and builds a new one that carries the looping
 * and auto-play flags. setVideoPath and setCacheListener share videoUrl and cacheServer so that
 * one listener stays registered for the URL being played.
 */
package com.cydelor.video.networkplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

@Deprecated
public class ExoVideoView extends PlayerView {

    /**
     * Replaced rather than reconfigured each time setLoadControl runs; it is set before the
     * constructor returns, because initPlayer builds it.
     */
    private SimpleExoPlayer player;
    /**
     * Built on first use in setVideoRawPath and kept when the player is rebuilt.
     */
    private ProgressiveMediaSource.Factory mediaSourceFactory;

    private CacheListener cacheListener;
    private HttpProxyCacheServer cacheServer;

    /**
     * The original http or https path last passed to setVideoPath, before proxying; cacheListener
     * is registered under this key.
     */
    private String videoUrl;

    private boolean looping;
    private boolean autoPlay;

    /**
     * Defaults read by initPlayer: keep 1 to 5 seconds buffered, start after 0.5 s, and resume
     * after a stall once 1 s is buffered.
     */
    private int minBufferMs = 1000;
    private int maxBufferMs = 5000;
    private int bufferForPlaybackMs = 500;
    private int bufferForRebufferMs = 1000;


    public ExoVideoView(Context context) {
        this(context, null);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlayer();
    }

    /**
     * Runs from the constructor after the field initializers, so it sees the default buffer
     * values; the first player is built through setLoadControl.
     */
    private void initPlayer() {
        Log.d("ExoVideoView", "init");
        setUseController(false);
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
                .build();
        setLoadControl(loadControl);
    }

    @Override
    public Player getPlayer() {
        return player;
    }


    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (player != null) {
            player.setPlayWhenReady(autoPlay);
        }
    }


    public void setBufferMs(int minBufferMs, int maxBufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        // Clamped so neither start threshold exceeds the minimum buffer, as DefaultLoadControl
        // requires. For setBufferMs(300, 2000) both become 300, and the clamp persists: a later
        // setBufferMs(2000, 8000) still uses 300 for both.
        this.bufferForPlaybackMs = Math.min(minBufferMs, bufferForPlaybackMs);
        this.bufferForRebufferMs = Math.min(minBufferMs, bufferForRebufferMs);
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
                .build();
        // Rebuilds the player, so the new one holds no media until a path is set again.
        setLoadControl(loadControl);
    }


    /**
     * A different listener replaces the old one; once a video path is set, the new one is tied to
     * its URL.
     */
    public void setCacheListener(CacheListener listener) {
        // Only a change of listener touches the server. With no server yet there is nothing to
        // unregister, so one is fetched for the registration below; otherwise the old listener is
        // detached. A first listener is only stored until setVideoPath fetches the server.
        if (this.cacheListener != null && this.cacheListener != listener) {
            if (this.cacheServer == null) {
                this.cacheServer = VideoCacheManager.Holder.INSTANCE.getCacheServer(getContext());
            } else {
                this.cacheServer.unregisterCacheListener(this.cacheListener);
            }
        }
        this.cacheListener = listener;
        if (listener != null && this.cacheServer != null && this.videoUrl != null) {
            this.cacheServer.registerCacheListener(listener, this.videoUrl);
        }
    }


    /**
     * Releases the old player before building its replacement and giving it to the view; repeat
     * mode and play-when-ready are reapplied because they live on the player.
     */
    public void setLoadControl(LoadControl loadControl) {
        if (player != null) {
            player.release();
        }
        player = new SimpleExoPlayer.Builder(getContext())
                .setLoadControl(loadControl)
                .build();
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.setPlayWhenReady(autoPlay);
        setPlayer(player);
    }


    public void setLooping(boolean looping) {
        this.looping = looping;
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }


    public void setVideoPath(String path) {
        Log.d("ExoVideoView", "path :" + path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Only network URLs go through the cache; local paths go straight to setVideoRawPath.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            if (this.cacheServer != null) {
                // Re-registers only when the URL changes: the same URL keeps its registration, and
                // the first server fetch registers directly.
                if (this.cacheListener != null && videoUrl != null && !videoUrl.equals(path)) {
                    this.cacheServer.unregisterCacheListener(this.cacheListener, this.videoUrl);
                    this.cacheServer.registerCacheListener(this.cacheListener, path);
                }
            } else {
                this.cacheServer = VideoCacheManager.Holder.INSTANCE.getCacheServer(getContext());
                if (this.cacheListener != null) {
                    this.cacheServer.registerCacheListener(this.cacheListener, path);
                }
            }
            this.videoUrl = path;
            // A file that is already fully cached triggers onCacheAvailable at 100 percent at
            // once, so the listener learns of it without a download.
            if (this.cacheListener != null && this.cacheServer.isCached(path)) {
                this.cacheListener.onCacheAvailable(this.cacheServer.getCacheFile(path), path, 100);
            }
            // From here on the player loads the proxy URL, while videoUrl keeps the original.
            path = this.cacheServer.getProxyUrl(path);
        }
        setVideoRawPath(path);
    }

    public void setVideoRawPath(String rawPath) {
        Log.d("ExoVideoView", "raw_path :" + rawPath);
        if (player == null) {
            initPlayer();
        }
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getContext()));
        }
        ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(rawPath));

        // Replaces any media the player had and starts loading; playback begins only if autoPlay
        // is set.
        player.setMediaSource(mediaSource);
        player.prepare();
    }
}
