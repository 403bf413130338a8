package com.tangosol.util;

import java.util.Map;

/**
 * Stand-in for the cache library's Filter: a predicate over values, and over
 * cache entries (by default their values).
 */
public interface Filter
    {
    boolean evaluate(Object o);

    default boolean evaluateEntry(Map.Entry entry)
        {
        return evaluate(entry.getValue());
        }
    }
