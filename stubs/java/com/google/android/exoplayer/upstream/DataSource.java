// Stand-in for ExoPlayer v1 (not served): a source of bytes.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
