// Stand-in for ExoPlayer v1 (not served): a source of samples from a media file.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    public static final class UnrecognizedInputFormatException extends IOException {
        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }

    public final Uri uri;

    /**
     * Only uri is kept, whereas ExoPlayer's source reads and extracts samples through dataSource.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
    }
}
