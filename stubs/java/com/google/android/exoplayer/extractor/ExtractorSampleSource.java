// Stand-in for ExoPlayer r1 (not served by any registry here): opens the uri through its DataSource and reads it in
// chunks of the requested buffer size (the bytes are dropped, nothing is decoded).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private final byte[] buffer;
    private boolean opened;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.buffer = new byte[requestedBufferSize];
    }

    @Override
    public boolean continueBuffering() throws IOException {
        if (dataSource == null) {
            throw new IOException("No data source for " + uri);
        }
        if (!opened) {
            dataSource.open(new DataSpec(uri));
            opened = true;
        }
        return dataSource.read(buffer, 0, buffer.length) != -1;
    }

    @Override
    public void release() {
        if (opened) {
            opened = false;
            try {
                dataSource.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
