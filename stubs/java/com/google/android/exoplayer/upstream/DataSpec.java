// Stand-in for ExoPlayer r1 (not served by any registry here): which data a DataSource should open.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
