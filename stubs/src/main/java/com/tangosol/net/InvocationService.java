package com.tangosol.net;

import java.util.Set;

/**
 * Stand-in for the cache library's InvocationService.
 */
public interface InvocationService
        extends Service
    {
    /**
     * Run the task on each of the passed members; the observer, if any, is
     * told of each result and then of the end.
     */
    void execute(Invocable task, Set setMembers, InvocationObserver observer);
    }
