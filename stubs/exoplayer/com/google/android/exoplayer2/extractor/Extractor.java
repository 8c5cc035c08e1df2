// Stands in for ExoPlayer's Extractor: a parser the stand-in player feeds with the loaded bytes.
package com.google.android.exoplayer2.extractor;

public interface Extractor {
    void release();
}
