/*
 * Copy-on-write listener array: add and remove swap in a new array under the lock, while reads
 * take none.
 */
package com.tangosol.util;

import java.util.Arrays;
import java.util.EventListener;

/**
 * Stand-in for the cache library's Listeners: a copy-on-write listener list.
 */
public class Listeners
    {
    public synchronized void add(EventListener listener)
        {
        if (!contains(listener))
            {
            EventListener[] a = Arrays.copyOf(m_a, m_a.length + 1);
            a[m_a.length] = listener;
            m_a = a;
            }
        }

    public synchronized void remove(EventListener listener)
        {
        m_a = Arrays.stream(m_a).filter(l -> l != listener).toArray(EventListener[]::new);
        }

    public boolean contains(EventListener listener)
        {
        return Arrays.asList(m_a).contains(listener);
        }

    public boolean isEmpty()
        {
        return m_a.length == 0;
        }

    public EventListener[] listeners()
        {
        return m_a;
        }

    public String toString()
        {
        return Arrays.toString(m_a);
        }

    private volatile EventListener[] m_a = new EventListener[0];
    }
