// Stand-in for ExoPlayer r1 (not served by any registry here): which data a DataSource should open.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    /** Where to start reading, and how many bytes to read (-1: to the end). */
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, -1, null);
    }

    /**
     * Drops key, which ExoPlayer keeps.
     */
    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.position = absoluteStreamPosition;
        this.length = length;
    }
}
