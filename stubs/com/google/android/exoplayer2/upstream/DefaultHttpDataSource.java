package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in for ExoPlayer 2.x's DefaultHttpDataSource: open() sends a GET with the configured user
 * agent and timeouts, reads only the status line and headers, and throws
 * HttpDataSource.InvalidResponseCodeException for a status of 400 or above. Redirects between
 * http and https are followed by hand when allowed (HttpURLConnection will not follow them).
 */
public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            close();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code >= 300 && code < 400 && location != null;
            if (!allowCrossProtocolRedirects || !redirect) {
                if (code >= 400) {
                    close();
                    throw new InvalidResponseCodeException(code, dataSpec);
                }
                return connection.getContentLengthLong();
            }
            if (redirects >= MAX_REDIRECTS) {
                close();
                throw new IOException("Too many redirects for " + dataSpec.uri);
            }
            url = new URL(url, location);
            String protocol = url.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                close();
                throw new IOException("Unsupported redirect to " + url);
            }
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
