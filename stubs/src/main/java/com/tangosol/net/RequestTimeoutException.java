package com.tangosol.net;

/**
 * Stand-in for the cache library's RequestTimeoutException.
 */
public class RequestTimeoutException
        extends RuntimeException
    {
    public RequestTimeoutException(String sMsg)
        {
        super(sMsg);
        }
    }
