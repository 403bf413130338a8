package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cache library's SegmentedConcurrentMap: a ConcurrentHashMap.
 */
public class SegmentedConcurrentMap
        extends ConcurrentHashMap
    {
    }
