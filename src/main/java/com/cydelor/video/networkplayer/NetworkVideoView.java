/*
 * Shows a NetworkPlayer's ExoPlayer in a PlayerView without controls and forwards playback calls
 * to it. setBufferMs swaps in a new NetworkPlayer and player, so the source, listeners and looping
 * must be set again afterward. After release, pause, restart and stop return without acting.
 */
package com.cydelor.video.networkplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.danikula.videocache.CacheListener;
import com.google.android.exoplayer2.ui.PlayerView;

public class NetworkVideoView extends PlayerView {

    private NetworkPlayer networkPlayer;

    public NetworkVideoView(Context context) {
        this(context, null);
    }

    public NetworkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUseController(false);

        // Defaults to one to five seconds of buffer.
        networkPlayer = new NetworkPlayer(getContext(), 1000, 5000);
        setPlayer(networkPlayer.getPlayer());
    }

    public NetworkPlayer getNetworkPlayer() {
        return networkPlayer;
    }

    public void pause() {
        if (networkPlayer == null) {
            return;
        }
        networkPlayer.pause();
    }

    public void release() {
        if (networkPlayer == null) {
            return;
        }
        // Stops first so the media is cleared, then releases; the field is nulled so the guarded
        // calls return early.
        networkPlayer.stop();
        networkPlayer.release();
        networkPlayer = null;
    }

    public void restart() {
        if (networkPlayer == null) {
            return;
        }
        networkPlayer.seekTo(0);
        // start itself also seeks to 0 before playing.
        networkPlayer.start();
    }

    public void stop() {
        if (networkPlayer == null) {
            return;
        }
        networkPlayer.stop();
    }


    public void setAutoPlay(boolean autoPlay) {
        networkPlayer.setPlayWhenReady(autoPlay);
    }

    public void setBufferMs(int minBufferMs, int maxBufferMs) {
        if (networkPlayer != null) {
            networkPlayer.release();
        }
        // The old player is released rather than changed, because the buffer sizes are fixed when
        // the ExoPlayer is built.
        networkPlayer = new NetworkPlayer(getContext(), minBufferMs, maxBufferMs);
        setPlayer(networkPlayer.getPlayer());
    }

    public void setCacheListener(CacheListener listener) {
        networkPlayer.setCacheListener(listener);
    }

    public void setDataSource(String path) {
        // Caching is on by default.
        networkPlayer.setDataSource(path, true);
    }

    public void setDataSource(String path, boolean cache) {
        networkPlayer.setDataSource(path, cache);
    }

    public void setEventListener(PlayerEventListener listener) {
        networkPlayer.setEventListener(listener);
    }

    public void setLooping(boolean looping) {
        networkPlayer.setLooping(looping);
    }
}
