package com.tangosol.net;

/**
 * Stand-in for the cache library's cluster Member.
 */
public interface Member
    {
    int getId();
    }
