// Stand-in for ExoPlayer v1 (not served): estimates bandwidth.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter {
}
