package com.tangosol.net;

/**
 * Stand-in for the cache library's Cluster: its clock and its local member.
 */
public interface Cluster
    {
    long getTimeMillis();

    Member getLocalMember();
    }
