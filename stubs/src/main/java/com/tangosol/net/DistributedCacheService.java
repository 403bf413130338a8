package com.tangosol.net;

/**
 * Stand-in for the cache library's DistributedCacheService.
 */
public interface DistributedCacheService
        extends CacheService
    {
    Member getKeyOwner(Object oKey);
    }
