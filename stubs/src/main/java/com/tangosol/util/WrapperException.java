package com.tangosol.util;

/**
 * Stand-in for the cache library's WrapperException: an unchecked wrapper.
 */
public class WrapperException
        extends RuntimeException
    {
    public WrapperException(Throwable e)
        {
        super(e);
        }

    public WrapperException(Throwable e, String sMsg)
        {
        super(sMsg, e);
        }
    }
