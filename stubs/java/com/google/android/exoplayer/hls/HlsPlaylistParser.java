// Stand-in for ExoPlayer v1 (not served): reads a playlist; the stand-in keeps only its address.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    public HlsPlaylist parse(String uri) {
        return new HlsPlaylist(uri);
    }
}
