package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/*
 * Stand-in for ExoPlayer 2.x's ExoPlayerFactory: makes the MediaPlayer-backed ExoPlayer of this
 * package. The context and track selector are accepted for the caller's sake; android.media.MediaPlayer
 * needs neither.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static ExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new ExoPlayer();
    }
}
