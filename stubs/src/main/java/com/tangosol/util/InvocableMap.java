package com.tangosol.util;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cache library's InvocableMap: the processor, aggregator and
 * entry types that a cache runs against its entries.
 */
public interface InvocableMap
        extends Map
    {
    interface Entry
            extends Map.Entry
        {
        boolean isPresent();

        void remove(boolean fSynthetic);
        }

    interface EntryProcessor
        {
        Object process(Entry entry);
        }

    interface EntryAggregator
        {
        Object aggregate(Set<? extends Entry> setEntries);
        }
    }
