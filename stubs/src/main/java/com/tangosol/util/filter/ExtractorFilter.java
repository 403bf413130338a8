package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;

import java.util.Map;

/**
 * Stand-in for the cache library's ExtractorFilter: tests the value that an
 * extractor takes from an object or an entry.
 */
public abstract class ExtractorFilter
        implements Filter
    {
    protected ExtractorFilter(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    public boolean evaluate(Object o)
        {
        return evaluateExtracted(m_extractor.extract(o));
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return evaluateExtracted(m_extractor.extractFromEntry(entry));
        }

    protected abstract boolean evaluateExtracted(Object oExtracted);

    private final ValueExtractor m_extractor;
    }
