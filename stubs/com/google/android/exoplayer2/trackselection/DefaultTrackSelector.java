package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2.x's DefaultTrackSelector. The stand-in player hands playback to
 * android.media.MediaPlayer, which picks the audio track itself, so there is nothing to select.
 */
public class DefaultTrackSelector {

    public DefaultTrackSelector() {
    }
}
