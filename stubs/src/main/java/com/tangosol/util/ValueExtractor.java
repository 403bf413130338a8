package com.tangosol.util;

import java.util.Map;

/**
 * Stand-in for the cache library's ValueExtractor: derives a value from an
 * object, and from a cache entry (by default from its value).
 */
public interface ValueExtractor
    {
    Object extract(Object o);

    default Object extractFromEntry(Map.Entry entry)
        {
        return extract(entry.getValue());
        }
    }
