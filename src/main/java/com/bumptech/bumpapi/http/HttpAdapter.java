/*
 * Contract for running an HttpJob and returning its response stream.
 */
package com.bumptech.bumpapi.http;

import java.io.InputStream;

public interface HttpAdapter {
    InputStream doRequest(HttpJob job) throws HttpException;
}
