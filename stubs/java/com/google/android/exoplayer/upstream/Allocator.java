// Stand-in for ExoPlayer r1 (not served by any registry here): the buffer allocator handed to a sample source.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
