/*
 * Runs on the member that receives it. For each collection in SessionHelper.s_collections whose
 * owned cache has a model under the id, it logs one warning per thread recorded as having entered
 * that model, with that thread's current stack.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.Invocable;
import com.tangosol.util.Base;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sent to the member that holds a session's cluster lock: logs the stacks
 * of the threads that have entered the session there.
 */
public class LogThreadsHoldingLockAgent
        implements Invocable
    {
    public LogThreadsHoldingLockAgent(String sId)
        {
        m_sId = sId;
        }

    public void run()
        {
        List list = SessionHelper.s_collections;
        if (list == null)
            {
            return;
            }
        // Iterating a toArray copy keeps the loop off the live list.
        for (Object o : list.toArray())
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                    ((AbstractHttpSessionCollection) o).getOwnedCache().get(m_sId);
            if (model != null)
                {
                for (Thread thread : model.getEnteredThreads())
                    {
                    // A Throwable carries the other thread's stack so that Base.getStackTrace can
                    // format it; it is never thrown.
                    Throwable e = new Throwable("Thread " + thread.getName());
                    e.setStackTrace(thread.getStackTrace());
                    LOGGER.log(Level.WARNING, "Session " + m_sId + " is held by thread " + thread.getName()
                            + ":\n" + Base.getStackTrace(e));
                    }
                }
            }
        }

    private static final Logger LOGGER = Logger.getLogger(LogThreadsHoldingLockAgent.class.getName());

    private final String m_sId;
    }
