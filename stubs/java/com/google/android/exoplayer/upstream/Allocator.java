// Stand-in for ExoPlayer v1 (not served): hands out media buffers.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
