package com.tangosol.net.internal;

import com.tangosol.net.CacheFactory;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;

import java.util.Set;

/**
 * Stand-in for the cache library's lock-holder lookup: the id of the member
 * that holds the lock of one of the entries, or null when none is locked.
 * With one member, that is the local member.
 */
public class LockHolderLookup
        implements InvocableMap.EntryAggregator
    {
    public Object aggregate(Set<? extends InvocableMap.Entry> setEntries)
        {
        for (InvocableMap.Entry entry : setEntries)
            {
            if (((BinaryEntry) entry).isLocked())
                {
                return CacheFactory.getCluster().getLocalMember().getId();
                }
            }
        return null;
        }
    }
