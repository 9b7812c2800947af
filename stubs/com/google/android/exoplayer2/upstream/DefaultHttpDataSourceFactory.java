package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory: makes DefaultHttpDataSources with the
 * given user agent and timeouts (the connection follows redirects itself). The listener and the
 * redirect rule are accepted and ignored.
 */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public DefaultHttpDataSourceFactory(String userAgent, Object listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis);
    }
}
