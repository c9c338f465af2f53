// Stand-in for ExoPlayer r1 (not served by any registry here): the MP3 format reader (decodes nothing).
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp3Extractor implements Extractor {
}
