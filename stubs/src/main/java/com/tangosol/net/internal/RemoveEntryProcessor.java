package com.tangosol.net.internal;

import com.tangosol.util.InvocableMap;

/**
 * Stand-in for the cache library's RemoveEntryProcessor: removes each entry
 * it runs against.
 */
public class RemoveEntryProcessor
        implements InvocableMap.EntryProcessor
    {
    public RemoveEntryProcessor(boolean fSynthetic)
        {
        m_fSynthetic = fSynthetic;
        }

    public Object process(InvocableMap.Entry entry)
        {
        entry.remove(m_fSynthetic);
        return null;
        }

    private final boolean m_fSynthetic;
    }
