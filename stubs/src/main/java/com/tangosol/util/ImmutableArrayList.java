package com.tangosol.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the cache library's ImmutableArrayList: an immutable snapshot
 * list with a Set view.
 */
public class ImmutableArrayList
        extends AbstractList
    {
    public ImmutableArrayList(Collection col)
        {
        m_ao = col.toArray();
        }

    public Object get(int i)
        {
        return m_ao[i];
        }

    public int size()
        {
        return m_ao.length;
        }

    public Set getSet()
        {
        return Collections.unmodifiableSet(new LinkedHashSet(this));
        }

    private final Object[] m_ao;
    }
