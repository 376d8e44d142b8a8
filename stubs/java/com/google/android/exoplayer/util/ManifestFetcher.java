// Stand-in for ExoPlayer v1 (not served): loads a manifest once and hands it to a callback on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class ManifestFetcher<T> {

    public interface Parser<T> {
        T parse(String uri) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String uri;
    private final Parser<T> parser;

    public ManifestFetcher(String uri, DataSource dataSource, Parser<T> parser) {
        this.uri = uri;
        this.parser = parser;
    }

    /**
     * dataSource is ignored and the parser gets only the address, whereas ExoPlayer's fetcher
     * downloads and parses the manifest off the looper first.
     */
    public void singleLoad(Looper looper, final ManifestCallback<T> callback) {
        new Handler(looper).post(new Runnable() {
            public void run() {
                T manifest;
                try {
                    manifest = parser.parse(uri);
                } catch (IOException e) {
                    callback.onSingleManifestError(e);
                    return;
                }
                callback.onSingleManifest(manifest);
            }
        });
    }
}
