/*
 * Walks an array once from index zero; the array is held, not copied.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for the cache library's SimpleEnumerator: an Enumeration and
 * Iterator over an array.
 */
public class SimpleEnumerator
        implements Enumeration, Iterator
    {
    public SimpleEnumerator(Object[] ao)
        {
        m_ao = ao;
        }

    public boolean hasMoreElements()
        {
        return m_i < m_ao.length;
        }

    public Object nextElement()
        {
        if (m_i >= m_ao.length)
            {
            throw new NoSuchElementException();
            }
        return m_ao[m_i++];
        }

    public boolean hasNext()
        {
        return hasMoreElements();
        }

    public Object next()
        {
        return nextElement();
        }

    private final Object[] m_ao;
    private int m_i;
    }
