package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ExoPlayer r1 player, which is not served here. It decodes nothing: prepared, it
 * reports READY, and its position runs with the clock while it is set to play.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(MediaCodecAudioTrackRenderer... renderers);

    void seekTo(long positionMs);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getCurrentPosition();

    void sendMessage(MediaCodecAudioTrackRenderer renderer, int messageType, Object message);

    void stop();

    void release();

    final class Factory {
        /**
         * The renderer count is ignored in this stub.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new StandIn();
        }
    }

    final class StandIn implements ExoPlayer {
        private final List<Listener> listeners = new ArrayList<>();
        private int state = STATE_IDLE;
        private boolean playWhenReady;
        private long position;
        private long since;

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        /**
         * Reports READY at once and ignores the renderers, whereas the library's player passes
         * through preparing and buffering while it loads the media.
         */
        public void prepare(MediaCodecAudioTrackRenderer... renderers) {
            setState(STATE_READY);
        }

        public void seekTo(long positionMs) {
            position = positionMs;
            since = System.currentTimeMillis();
        }

        public void setPlayWhenReady(boolean play) {
            position = getCurrentPosition();
            since = System.currentTimeMillis();
            playWhenReady = play;
            setState(state);
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        }

        public boolean getPlayWhenReady() {
            return playWhenReady;
        }

        public int getPlaybackState() {
            return state;
        }

        public long getCurrentPosition() {
            return playWhenReady && state == STATE_READY ? position + System.currentTimeMillis() - since : position;
        }

        /**
         * Ignores the message, so volume changes are lost, whereas the library hands it to the
         * renderer on its playback thread.
         */
        public void sendMessage(MediaCodecAudioTrackRenderer renderer, int messageType, Object message) {
        }

        public void stop() {
            playWhenReady = false;
            setState(STATE_IDLE);
        }

        public void release() {
            listeners.clear();
        }

        /** Listeners hear of it later, on the main thread, as the player's own thread would tell them. */
        private void setState(final int newState) {
            state = newState;
            final boolean play = playWhenReady;
            for (final Listener listener : new ArrayList<>(listeners)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onPlayerStateChanged(play, newState);
                    }
                });
            }
        }
    }
}
