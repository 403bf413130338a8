package com.tangosol.run.component;

/**
 * Stand-in for the cache library's EventDeathException: a listener throws it
 * to stop the notification of further listeners.
 */
public class EventDeathException
        extends RuntimeException
    {
    public EventDeathException()
        {
        }

    public EventDeathException(String sMsg)
        {
        super(sMsg);
        }
    }
