package com.bumptech.bumpapi.http;

import java.io.InputStream;

public interface HttpJobCallback {
    /**
     * Runs on a consumer thread. The response stream is still open.
     */
    void asyncSuccessForUrl(HttpJob postJob, InputStream response);

    void asyncFailureForUrl(HttpJob postJob, Exception ex);

}
