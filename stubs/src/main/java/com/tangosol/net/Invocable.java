package com.tangosol.net;

/**
 * Stand-in for the cache library's Invocable: a task that an
 * InvocationService runs on members.
 */
public interface Invocable
        extends Runnable
    {
    default Object getResult()
        {
        return null;
        }
    }
