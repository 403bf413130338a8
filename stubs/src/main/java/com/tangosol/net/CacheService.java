package com.tangosol.net;

/**
 * Stand-in for the cache library's CacheService.
 */
public interface CacheService
        extends Service
    {
    }
