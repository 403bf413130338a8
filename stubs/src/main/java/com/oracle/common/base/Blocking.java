package com.oracle.common.base;

/**
 * Stand-in for the cache library's blocking helpers: plain JDK waits and sleeps.
 */
public final class Blocking
    {
    public static void wait(Object o)
            throws InterruptedException
        {
        o.wait();
        }

    public static void sleep(long cMillis)
            throws InterruptedException
        {
        Thread.sleep(cMillis);
        }
    }
