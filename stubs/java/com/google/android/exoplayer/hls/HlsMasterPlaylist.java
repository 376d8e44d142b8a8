// Stand-in for ExoPlayer v1 (not served): an HLS master playlist with its renditions.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<String> audios;
    public final List<String> subtitles;

    public HlsMasterPlaylist(String baseUri, List<String> audios, List<String> subtitles) {
        super(baseUri);
        this.audios = audios;
        this.subtitles = subtitles;
    }
}
