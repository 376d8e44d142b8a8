// Stand-in for ExoPlayer v1 (not served): bytes over HTTP.
package com.google.android.exoplayer.upstream;

public final class DefaultHttpDataSource implements HttpDataSource {
    public final String userAgent;

    /** contentTypePredicate is not used by the app (it passes null). */
    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate) {
        this.userAgent = userAgent;
    }
}
