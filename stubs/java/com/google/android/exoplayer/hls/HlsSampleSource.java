// Stand-in for ExoPlayer v1 (not served): the samples of an HLS chunk source.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

public final class HlsSampleSource implements SampleSource {
    public final HlsChunkSource chunkSource;

    /** eventListener is not used by the app (it passes null). */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, Object eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }
}
