package com.tangosol.coherence.servlet;

/**
 * Generates new session ids.
 */
public interface HttpSessionIdGenerator
    {
    /**
     * cch is the length of the id in characters.
     */
    String generateSessionId(int cch);
    }
