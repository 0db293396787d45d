/*
 * Extends Player.Listener with an onPrepared callback for each new source.
 */
package com.cydelor.video.networkplayer;

import com.google.android.exoplayer2.Player;

public interface PlayerEventListener extends Player.Listener {

    /**
     * Called after prepared.
     */
    void onPrepared();
}
