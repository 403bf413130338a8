package com.tangosol.coherence.servlet;

/**
 * Releases a session that is stuck in a collection of this JVM.
 */
public class ExitTask
        implements Runnable
    {
    public ExitTask(String sId, AbstractHttpSessionCollection collection)
        {
        m_sId        = sId;
        m_collection = collection;
        }

    public void run()
        {
        // This passes true where ExitAgent, run on other members, passes false.
        m_collection.releaseStuckSession(m_sId, true);
        }

    private final String m_sId;
    private final AbstractHttpSessionCollection m_collection;
    }
