package com.tangosol.net;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cache library's NamedCache: a Map with key locks, queries,
 * entry processors and aggregators.
 */
public interface NamedCache
        extends InvocableMap
    {
    String getCacheName();

    CacheService getCacheService();

    /**
     * Try to lock the key without waiting.
     */
    boolean lock(Object oKey);

    /**
     * Lock the key, waiting up to cWait ms (-1: without limit, 0: not at all).
     * Locks are re-entrant per thread and held until unlocked.
     */
    boolean lock(Object oKey, long cWait);

    /**
     * @return true if this thread held the lock and released it
     */
    boolean unlock(Object oKey);

    void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    Map getAll(Collection colKeys);

    Set keySet(Filter filter);

    Object invoke(Object oKey, EntryProcessor processor);

    Map invokeAll(Filter filter, EntryProcessor processor);

    Object aggregate(Collection colKeys, EntryAggregator aggregator);

    void release();
    }
