package com.tangosol.net.internal;

import com.tangosol.util.ValueExtractor;

/**
 * Stand-in for the cache library's session expiry extractor: the expiry time
 * of a stored session model, read through its public getExpiryTime() method.
 */
public class SessionExpiryExtractor
        implements ValueExtractor
    {
    public Object extract(Object o)
        {
        try
            {
            return o == null ? null : o.getClass().getMethod("getExpiryTime").invoke(o);
            }
        catch (ReflectiveOperationException e)
            {
            return null;
            }
        }
    }
