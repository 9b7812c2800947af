package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.x's Player: the playback state constants and the listener interface
 * that ExoPlayer (the MediaPlayer-backed stand-in in this package) reports to.
 */
public interface Player {

    /** No media is loaded, or the player was stopped or failed. */
    int STATE_IDLE = 1;
    /** Media is loading and cannot play yet. */
    int STATE_BUFFERING = 2;
    /** Media is prepared and can play at once. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /** Receives player events, always on the main looper. */
    interface EventListener {

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
