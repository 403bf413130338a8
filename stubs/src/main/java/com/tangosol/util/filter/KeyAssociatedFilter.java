package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;

/**
 * Stand-in for the cache library's KeyAssociatedFilter. The host key only
 * routes the query to one partition in a cluster; with one member in memory
 * the inner filter decides alone.
 */
public class KeyAssociatedFilter
        implements Filter
    {
    public KeyAssociatedFilter(Filter filter, Object oHostKey)
        {
        m_filter = filter;
        }

    public boolean evaluate(Object o)
        {
        return m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return m_filter.evaluateEntry(entry);
        }

    private final Filter m_filter;
    }
