// Stand-in for ExoPlayer r1 (not served by any registry here): a readable stream of bytes.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Opens the source; returns the number of bytes it will give, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;
    void close() throws IOException;
    /** Reads up to readLength bytes; returns -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
