package com.tangosol.util;

/**
 * Stand-in for the cache library's entry as seen on its storage member; here
 * it tells the value-size limit of the store and the entry's lock state.
 */
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
     * @return the largest value that the store keeps in one entry, or 0 when
     *         the store has no such limit
     */
    int getMaxValueSize();

    /**
     * @return true if the entry's key is locked
     */
    boolean isLocked();
    }
