package com.google.android.exoplayer2;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.x's ExoPlaybackException: a playback failure tagged with where it came
 * from. A source failure wraps an IOException, a renderer failure any Exception and an unexpected
 * failure a RuntimeException.
 */
public final class ExoPlaybackException extends Exception {

    /** The media could not be loaded (for example the server answered an error status). */
    public static final int TYPE_SOURCE = 0;
    /** The media could not be decoded or played out. */
    public static final int TYPE_RENDERER = 1;
    /** Anything else, such as an error reported by android.media.MediaPlayer. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }

    public RuntimeException getUnexpectedException() {
        return (RuntimeException) getCause();
    }
}
