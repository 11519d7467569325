package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

/** Stand-in for ExoPlayer r1's MediaController bridge, over the stand-in player. */
public class PlayerControl {
    private final ExoPlayer player;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    /** The stand-in decodes nothing, so the length is unknown. */
    public int getDuration() {
        return -1;
    }

    public int getBufferPercentage() {
        return 0;
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }
}
