package com.tangosol.coherence.servlet;

import com.tangosol.net.Invocable;

import java.util.List;

/**
 * Sent to the other members when a session's cluster lock is wanted: each
 * sticky collection of the member releases the session if it is stuck there.
 */
public class ExitAgent
        implements Invocable
    {
    public ExitAgent(String sId)
        {
        m_sId = sId;
        }

    public void run()
        {
        // A null list means this member has no sticky collections, so there is nothing to release.
        List list = SessionHelper.s_collections;
        if (list != null)
            {
            // The loop runs over a snapshot array, so collections added or removed meanwhile do
            // not disturb it.
            for (Object o : list.toArray())
                {
                ((AbstractHttpSessionCollection) o).releaseStuckSession(m_sId, false);
                }
            }
        }

    private final String m_sId;
    }
