package com.tangosol.util;

import java.util.HashMap;

/**
 * Stand-in for the cache library's LiteMap: a plain HashMap.
 */
public class LiteMap<K, V>
        extends HashMap<K, V>
    {
    }
