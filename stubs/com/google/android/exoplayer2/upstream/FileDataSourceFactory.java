package com.google.android.exoplayer2.upstream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.x's FileDataSourceFactory: makes data sources for local files (a plain
 * path or a file:// uri). open() throws FileNotFoundException when the file is missing or
 * unreadable and otherwise returns its length.
 */
public final class FileDataSourceFactory implements DataSource.Factory {

    public FileDataSourceFactory() {
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String path = dataSpec.uri.getPath();
                File file = new File(path != null ? path : dataSpec.uri.toString());
                if (!file.isFile() || !file.canRead()) {
                    throw new FileNotFoundException(file.getPath());
                }
                return file.length();
            }

            @Override
            public void close() {
            }
        };
    }
}
