package com.tangosol.coherence.servlet;

import com.tangosol.net.InvocationObserver;
import com.tangosol.net.Member;

/**
 * Observes an ExitAgent invocation; it notifies its own monitor when all
 * members have answered.
 */
public class ExitObserver
        implements InvocationObserver
    {
    /**
     * Results and failures of single members are ignored. Only completion of the whole invocation
     * matters.
     */
    public void memberCompleted(Member member, Object oResult)
        {
        }

    public void memberFailed(Member member, Throwable e)
        {
        }

    /**
     * Waiters on this observer's monitor are woken here. They should loop on isDone to ride out
     * spurious wakeups.
     */
    public synchronized void invocationCompleted()
        {
        m_fDone = true;
        notifyAll();
        }

    public synchronized boolean isDone()
        {
        return m_fDone;
        }

    private boolean m_fDone;
    }
