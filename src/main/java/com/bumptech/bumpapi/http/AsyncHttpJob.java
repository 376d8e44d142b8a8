/*
 * An HttpJob that also carries the callback to tell once a queue consumer thread has run it.
 */
package com.bumptech.bumpapi.http;

public class AsyncHttpJob extends HttpJob {
    public HttpJobCallback getDelegate() {
        return delegate;
    }

    private final HttpJobCallback delegate;

    public AsyncHttpJob(String requestURL, int timeOut, boolean useCache, HttpJobCallback delegate) {
        super(requestURL, timeOut, useCache);
        this.delegate = delegate;
    }
}
