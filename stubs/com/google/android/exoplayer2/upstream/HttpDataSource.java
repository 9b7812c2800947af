package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.x's HttpDataSource: a DataSource reached over HTTP, and the exception
 * it throws when the server answers with an error status.
 */
public interface HttpDataSource extends DataSource {

    /** The server answered with an error status (400 or above). */
    final class InvalidResponseCodeException extends IOException {

        public final int responseCode;
        public final DataSpec dataSpec;

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode + " for " + dataSpec.uri);
            this.responseCode = responseCode;
            this.dataSpec = dataSpec;
        }
    }
}
