package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.x's DataSource. In the stand-in the player only opens a source to
 * check that the media can be reached before android.media.MediaPlayer loads it; no bytes are read.
 */
public interface DataSource {

    /**
     * Checks that the media can be reached. Returns its length in bytes, or -1 if unknown. Throws
     * if it cannot be reached. Blocking: call off the main thread.
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Frees whatever open() took. Safe to call more than once, or without open(). */
    void close();

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }
}
