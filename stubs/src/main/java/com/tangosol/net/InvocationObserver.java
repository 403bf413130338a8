package com.tangosol.net;

/**
 * Stand-in for the cache library's InvocationObserver: told of each member's
 * result and of the end of an invocation.
 */
public interface InvocationObserver
    {
    void memberCompleted(Member member, Object oResult);

    void memberFailed(Member member, Throwable e);

    void invocationCompleted();
    }
