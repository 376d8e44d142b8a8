// Stand-in for ExoPlayer v1 (not served): an HLS playlist.
package com.google.android.exoplayer.hls;

public class HlsPlaylist {
    public final String baseUri;

    public HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
