package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the cache library's IteratorEnumerator: an Iterator that is
 * also an Enumeration.
 */
public class IteratorEnumerator
        implements Enumeration, Iterator
    {
    public IteratorEnumerator(Iterator iter)
        {
        m_iter = iter;
        }

    public boolean hasMoreElements()
        {
        return m_iter.hasNext();
        }

    public Object nextElement()
        {
        return m_iter.next();
        }

    public boolean hasNext()
        {
        return m_iter.hasNext();
        }

    public Object next()
        {
        return m_iter.next();
        }

    private final Iterator m_iter;
    }
