/*
 * Sends one blocking HTTP request described by an HttpJob and returns the response body stream.
 * The URL, timeout and cache flag come from the job, and the job's start time is stamped before
 * anything is sent. When the job has a body, the body bytes are written, then a closing boundary
 * line built from the job's boundary. Any failure along the way is rethrown as an HttpException.
 */
package com.bumptech.bumpapi.http;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidHttpImpl {
    public static int MAX_FIELDS_PER_POST = 4;

    public InputStream doRequest(HttpJob postReq) throws HttpException {

        InputStream result = null;
        try {
            HttpURLConnection connection = null;
            URL url = new URL(postReq.getUrl());

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("Connection", "Keep-Alive");

            // set timeout for read and connect
            connection.setReadTimeout(postReq.getTimeout());
            connection.setConnectTimeout(postReq.getTimeout());

            // caching as requested by the job
            connection.setUseCaches(postReq.isAllowCaching());
            connection.setDefaultUseCaches(true);
            postReq.setJobStartTime(System.currentTimeMillis());

            // Set Content Type for Multipart content.
            if(postReq.isMultipart())
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + postReq.getPostBoundary());

            if (postReq.getRequestBody() != null) {
                // setDoOutput has to be set before connect(); it lets HttpURLConnection send a
                // body and turns the request into a POST.
                connection.setDoOutput(true);
                connection.connect();

                int bufSize = 1000;
                BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream(), bufSize);

                //Write data to output stream
                output.write(postReq.getRequestBody());
                output.write(("\r\n--" + postReq.getPostBoundary() + "--\r\n").getBytes("UTF-8"));

                //Flush and Close the stream
                output.close();
            }

            // getInputStream throws for error statuses such as 404, so those also end in the catch
            // block; the caller owns the returned stream.
            result = connection.getInputStream();
        }
        catch(Exception e) {
            e.printStackTrace();
            // Exceptions are ending up as HTTPExceptions
            throw new HttpException("Exception while doing http request: " + e.getCause());
        }

        return result;
    }
}
