package com.tangosol.net;

/**
 * Stand-in for the cache library's ConfigurableCacheFactory: hands out the
 * named caches and services.
 */
public interface ConfigurableCacheFactory
    {
    NamedCache ensureCache(String sName, ClassLoader loader);

    Service ensureService(String sName);
    }
