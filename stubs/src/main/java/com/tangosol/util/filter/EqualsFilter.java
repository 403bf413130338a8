package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Objects;

/**
 * Stand-in for the cache library's EqualsFilter: extracted value equals the given value.
 */
public class EqualsFilter
        extends ExtractorFilter
    {
    public EqualsFilter(ValueExtractor extractor, Object value)
        {
        super(extractor);
        m_value = value;
        }

    protected boolean evaluateExtracted(Object o)
        {
        return Objects.equals(o, m_value);
        }

    private final Object m_value;
    }
