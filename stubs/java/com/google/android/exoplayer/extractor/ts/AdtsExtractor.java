// Stand-in for ExoPlayer r1 (not served by any registry here): the ADTS (AAC) format reader (decodes nothing).
package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.extractor.Extractor;

public final class AdtsExtractor implements Extractor {
}
