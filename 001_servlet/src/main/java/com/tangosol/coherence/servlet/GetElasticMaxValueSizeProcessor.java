package com.tangosol.coherence.servlet;

import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;

/**
 * Returns the maximum value size of the store that holds the entry (an
 * elastic store splits nothing larger), or 0 when the store has no limit.
 */
public class GetElasticMaxValueSizeProcessor
        implements InvocableMap.EntryProcessor
    {
    public Object process(InvocableMap.Entry entry)
        {
        // An entry that is not a BinaryEntry fails this cast with a ClassCastException.
        return Integer.valueOf(((BinaryEntry) entry).getMaxValueSize());
        }
    }
