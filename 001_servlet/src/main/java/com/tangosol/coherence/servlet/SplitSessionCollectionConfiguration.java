package com.tangosol.coherence.servlet;

/**
 * The settings of a split session collection.
 */
public interface SplitSessionCollectionConfiguration
        extends HttpSessionCollectionConfiguration
    {
    /** @return the serialized size in bytes above which an attribute is stored apart */
    int getOverflowThreshold();

    String getOverflowCacheName();
    }
