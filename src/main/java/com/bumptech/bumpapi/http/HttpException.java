package com.bumptech.bumpapi.http;

/**
 * <code>HttpException</code> is a general exception thrown in
 * case of HTTP transmission errors.
 */
public class HttpException extends Exception
{
    /**
     * Kept fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -782799692636779515L;

    public HttpException(String message)
    {
        super(message);
    }
}
