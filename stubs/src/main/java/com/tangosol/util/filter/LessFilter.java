package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

/**
 * Stand-in for the cache library's LessFilter: extracted value &lt; the given value.
 */
public class LessFilter
        extends ExtractorFilter
    {
    public LessFilter(ValueExtractor extractor, Comparable value)
        {
        super(extractor);
        m_value = value;
        }

    protected boolean evaluateExtracted(Object o)
        {
        return o != null && ((Comparable) o).compareTo(m_value) < 0;
        }

    private final Comparable m_value;
    }
