package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Set;

/**
 * Stand-in for the cache library's InFilter: extracted value is in the given set.
 */
public class InFilter
        extends ExtractorFilter
    {
    public InFilter(ValueExtractor extractor, Set setValues)
        {
        super(extractor);
        m_setValues = setValues;
        }

    protected boolean evaluateExtracted(Object o)
        {
        return m_setValues.contains(o);
        }

    private final Set m_setValues;
    }
