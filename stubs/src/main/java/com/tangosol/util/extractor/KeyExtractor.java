package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.util.Map;

/**
 * Stand-in for the cache library's KeyExtractor: calls the named no-argument
 * method on the entry's key by reflection.
 */
public class KeyExtractor
        implements ValueExtractor
    {
    public KeyExtractor(String sMethod)
        {
        m_sMethod = sMethod;
        }

    public Object extract(Object o)
        {
        try
            {
            return o == null ? null : o.getClass().getMethod(m_sMethod).invoke(o);
            }
        catch (NoSuchMethodException e)
            {
            // Null for a missing method; the library throws.
            return null;
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalStateException(e);
            }
        }

    public Object extractFromEntry(Map.Entry entry)
        {
        return extract(entry.getKey());
        }

    private final String m_sMethod;
    }
