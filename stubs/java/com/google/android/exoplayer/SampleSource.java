// Stand-in for ExoPlayer v1 (not served): a source of media samples.
package com.google.android.exoplayer;

public interface SampleSource {
}
