package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in for ExoPlayer 2.x's DefaultHttpDataSource: open() sends a GET with the configured user
 * agent and timeouts, reads only the status line and headers, and throws
 * HttpDataSource.InvalidResponseCodeException for a status of 400 or above.
 */
public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private HttpURLConnection connection;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // In this stub a failure to connect or read escapes as a plain IOException, whereas
        // ExoPlayer's DefaultHttpDataSource wraps it in HttpDataSource.HttpDataSourceException.
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (connection.getResponseCode() >= 400) {
            int code = connection.getResponseCode();
            close();
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        return connection.getContentLengthLong();
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
