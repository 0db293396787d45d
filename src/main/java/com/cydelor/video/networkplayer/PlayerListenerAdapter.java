/*
 * Turns player events into onPrepared for the owning NetworkPlayer. A source update arms its
 * prepared flag, and the next STATE_READY clears the flag and calls the event listener once. Later
 * READY states, such as after a seek or rebuffering, do not fire it again until another source
 * update.
 */
package com.cydelor.video.networkplayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

class PlayerListenerAdapter implements Player.Listener {

    final NetworkPlayer player;

    PlayerListenerAdapter(NetworkPlayer player) {
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && player.prepared) {
            player.prepared = false;
            if (player.eventListener != null) {
                player.eventListener.onPrepared();
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // a new source was loaded; report onPrepared once it becomes ready
        if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
            player.prepared = true;
        }
    }
}
