package com.tangosol.coherence.servlet;

import java.security.SecureRandom;

/**
 * Generates random session ids of the requested length from letters and
 * digits, using a SecureRandom.
 */
public class DefaultHttpSessionIdGenerator
        implements HttpSessionIdGenerator
    {
    public String generateSessionId(int cch)
        {
        char[] ach = new char[cch];
        for (int i = 0; i < cch; i++)
            {
            // There are 62 symbols and each is drawn uniformly (about 5.95 bits each), so 26
            // characters give about 155 bits. A negative cch throws NegativeArraySizeException.
            ach[i] = CHARS.charAt(m_random.nextInt(CHARS.length()));
            }
        return new String(ach);
        }

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom m_random = new SecureRandom();
    }
