// Stand-in for ExoPlayer r1 (not served by any registry here): a container format reader (this stand-in decodes nothing).
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
