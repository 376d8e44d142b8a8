/*
 * Describes one HTTP request: URL, timeout, cache flag, optional body and multipart boundary, plus
 * bookkeeping read by the executor and the queue consumers. Setting a boundary is the only way to
 * mark a job multipart, which makes the executor send a multipart/form-data content type with that
 * boundary. The cancel flag is protected, so only code in this package or subclasses can set or
 * test it.
 */
package com.bumptech.bumpapi.http;

import java.util.Random;

public class HttpJob {

    private String url;
    private int timeout;
    private boolean allowCaching;
    private boolean cancelJob = false;
    /**
     * Holds System.currentTimeMillis() as set by the executor just before the request starts; it
     * stays 0 until then.
     */
    private double jobStartTime;

    private String postBoundary; //Boundary String for Multi-part HTTP requests.
    private boolean isMultipart = false; //If true, content type is set to multipart/form-data

    private byte[] requestBody;

    public static final int DEFAULT_TIME_OUT_IN_MILLIS = 15 * 1000;

    // job description
    private String jobTag; // optional identifier
    /**
     * A random number from 0 to 99999, picked per job, so two jobs can share an id.
     */
    private final String requestId = String.valueOf(new Random().nextInt(100000));

    public byte[] getRequestBody() {
        return requestBody;
    }

    /**
     * Sets the body data that is written to the request, if any.
     */
    public void setRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
    }

    public void setJobTag(String jobTag) {
        this.jobTag = jobTag;
    }

    public String getJobTag() {
        return jobTag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isAllowCaching() {
        return allowCaching;
    }

    public void setAllowCaching(boolean allowCaching) {
        this.allowCaching = allowCaching;
    }

    public String getRequestId() {
        return requestId;
    }

    protected boolean isCancelJob() {
        return cancelJob;
    }

    protected void setCancelJob(boolean cancel) {
        this.cancelJob = cancel;
    }

    public void setJobStartTime(double jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public double getJobStartTime() {
        return jobStartTime;
    }

    public HttpJob(String requestURL, int timeOut, boolean useCache) {
        super();
        // A timeout of zero or less falls back to 15000 ms; for example, HttpJob(url, 0, false)
        // gets 15000.
        timeout = timeOut > 0 ? timeOut : DEFAULT_TIME_OUT_IN_MILLIS;
        allowCaching = useCache;
        url = requestURL;
    }

    public String getPostBoundary() {
        return postBoundary;
    }

    public void setPostBoundary(String postBoundary) {
        this.postBoundary = postBoundary;
        isMultipart = true;
    }

    public boolean isMultipart() {
        return isMultipart;
    }
}
