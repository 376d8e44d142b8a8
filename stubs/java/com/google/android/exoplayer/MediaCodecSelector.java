// Stand-in for ExoPlayer v1 (not served): picks the decoder; the stand-in decodes nothing.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
