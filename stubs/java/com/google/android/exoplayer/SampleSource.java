// Stand-in for ExoPlayer r1 (not served by any registry here): a source of media the player pulls chunk by chunk.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /** Loads the next chunk; false once the stream has ended. */
    boolean continueBuffering() throws IOException;
    void release();
}
