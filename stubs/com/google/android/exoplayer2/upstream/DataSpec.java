package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/*
 * Stand-in for ExoPlayer 2.x's DataSpec: names the media a DataSource is asked to open.
 */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
