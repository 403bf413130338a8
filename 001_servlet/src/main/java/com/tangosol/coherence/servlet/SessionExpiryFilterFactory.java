package com.tangosol.coherence.servlet;

import com.tangosol.util.Filter;

/**
 * Builds the filter that selects expired session models; each factory may
 * wrap or replace the filter of the factory before it.
 */
public interface SessionExpiryFilterFactory
    {
    /**
     * filterPrev is the previous factory's result. Returning it unchanged keeps its selection.
     */
    Filter createSessionExpiryFilter(Filter filterPrev);
    }
