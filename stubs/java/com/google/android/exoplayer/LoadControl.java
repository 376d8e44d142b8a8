// Stand-in for ExoPlayer v1 (not served): decides how much media to buffer.
package com.google.android.exoplayer;

public interface LoadControl {
}
