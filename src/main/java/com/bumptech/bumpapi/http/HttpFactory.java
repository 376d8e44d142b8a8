/*
 * Holds the HttpAdapter class registered at runtime and builds a new instance on each call;
 * setCurrentImplementation must be called before makeHttpAdapter.
 */
package com.bumptech.bumpapi.http;

public class HttpFactory {

    private static Class<HttpAdapter> http_adapter_class;

    public static HttpAdapter makeHttpAdapter() throws Exception {
        if (http_adapter_class == null) {
            throw new Exception("No Implementation found for HttpAdapter");
        }
        return http_adapter_class.newInstance();
    }

    public static void setCurrentImplementation(
            Class<HttpAdapter> _http_adapter_class) {
        http_adapter_class = _http_adapter_class;
    }
}
