package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2.x's MediaSource: something the player can be prepared with. The only
 * kind in the stand-in is ExtractorMediaSource.
 */
public interface MediaSource {
}
