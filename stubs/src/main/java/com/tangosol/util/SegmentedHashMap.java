package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cache library's SegmentedHashMap: a ConcurrentHashMap.
 */
public class SegmentedHashMap
        extends ConcurrentHashMap
    {
    }
