package com.tangosol.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for the cache library's Binary: an immutable byte sequence.
 */
public final class Binary
        implements Serializable
    {
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }

    public int length()
        {
        return m_ab.length;
        }

    public byte[] toByteArray()
        {
        return m_ab.clone();
        }

    /**
     * Split into parts of at most cbPart bytes.
     */
    public Binary[] split(int cbPart)
        {
        int      cb = m_ab.length;
        Binary[] a  = new Binary[Math.max(1, (cb + cbPart - 1) / cbPart)];
        for (int i = 0; i < a.length; i++)
            {
            a[i] = new Binary(Arrays.copyOfRange(m_ab, i * cbPart, Math.min(cb, (i + 1) * cbPart)));
            }
        return a;
        }

    public static Binary join(Binary[] abin)
        {
        int cb = 0;
        for (Binary bin : abin)
            {
            cb += bin.m_ab.length;
            }
        byte[] ab = new byte[cb];
        int    of = 0;
        for (Binary bin : abin)
            {
            System.arraycopy(bin.m_ab, 0, ab, of, bin.m_ab.length);
            of += bin.m_ab.length;
            }
        return new Binary(ab);
        }

    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    public String toString()
        {
        return "Binary(length=" + m_ab.length + ")";
        }

    private final byte[] m_ab;
    }
