// Stand-in for ExoPlayer r1 (not served by any registry here): the default allocator (the stand-in source keeps its own buffer).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
