// Stand-in for ExoPlayer v1 (not served): bytes from a local file.
package com.google.android.exoplayer.upstream;

public final class FileDataSource implements DataSource {
}
