package com.tangosol.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Stand-in for the cache library's FilterEnumerator: the elements of an
 * Enumeration that the Filter accepts.
 */
public class FilterEnumerator
        implements Enumeration
    {
    public FilterEnumerator(Enumeration enmr, Filter filter)
        {
        m_enmr   = enmr;
        m_filter = filter;
        }

    public boolean hasMoreElements()
        {
        while (!m_fNext && m_enmr.hasMoreElements())
            {
            Object o = m_enmr.nextElement();
            if (m_filter.evaluate(o))
                {
                m_oNext = o;
                m_fNext = true;
                }
            }
        return m_fNext;
        }

    public Object nextElement()
        {
        if (!hasMoreElements())
            {
            throw new NoSuchElementException();
            }
        m_fNext = false;
        return m_oNext;
        }

    private final Enumeration m_enmr;
    private final Filter      m_filter;
    private Object            m_oNext;
    private boolean           m_fNext;
    }
