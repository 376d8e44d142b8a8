// Stand-in for ExoPlayer v1 (not served): shares timestamp offsets between HLS sources.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
