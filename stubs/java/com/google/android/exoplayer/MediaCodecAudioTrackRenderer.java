// Stand-in for ExoPlayer r1 (not served by any registry here): the audio renderer; it only carries its source (nothing is decoded).
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer {
    final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }
}
