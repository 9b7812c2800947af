package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.x's PlaybackParameters: holds the playback speed that ExoPlayer hands
 * to android.media.MediaPlayer.
 */
public final class PlaybackParameters {

    /** Playback speed; 1 is normal speed. */
    public final float speed;

    public PlaybackParameters(float speed) {
        if (speed <= 0) {
            throw new IllegalArgumentException("speed must be positive: " + speed);
        }
        this.speed = speed;
    }
}
