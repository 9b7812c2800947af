package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/*
 * Stand-in for ExoPlayer 2.x's ExtractorMediaSource: a single media file, named by its uri, and the
 * factory for the data source that reaches it. The player checks the media with that data source
 * and then lets android.media.MediaPlayer load and decode it.
 */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /** Makes media sources that load through one data source factory. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            if (uri == null) {
                throw new NullPointerException("uri");
            }
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
