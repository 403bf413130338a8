/*
 * Delegates to a ConcurrentHashMap key set, which rejects null elements.
 */
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cache library's SegmentedHashSet: a concurrent hash set.
 */
public class SegmentedHashSet
        extends AbstractSet
    {
    public boolean add(Object o)
        {
        return f_set.add(o);
        }

    public boolean contains(Object o)
        {
        return f_set.contains(o);
        }

    public boolean remove(Object o)
        {
        return f_set.remove(o);
        }

    public Iterator iterator()
        {
        return f_set.iterator();
        }

    public int size()
        {
        return f_set.size();
        }

    private final Set f_set = ConcurrentHashMap.newKeySet();
    }
