package com.tangosol.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

/**
 * Stand-in for the cache library's Base class: assertions, exception
 * wrapping and string helpers over the JDK.
 */
public class Base
    {
    public static void azzert(boolean f)
        {
        if (!f)
            {
            azzertFailed(null);
            }
        }

    public static void azzertFailed(String sMsg)
        {
        // This stub throws IllegalStateException. Coherence's Base throws its own
        // AssertionException, so code that catches that type will not catch this one.
        throw new IllegalStateException(sMsg == null ? "Assertion failed" : "Assertion failed: " + sMsg);
        }

    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }

    public static RuntimeException ensureRuntimeException(Throwable e, String sMsg)
        {
        return new WrapperException(e, sMsg);
        }

    public static String indentString(String s, String sIndent)
        {
        return indentString(s, sIndent, true);
        }

    /**
     * Indent each line of the passed string; the first line only if fFirst.
     */
    public static String indentString(String s, String sIndent, boolean fFirst)
        {
        String sResult = s.replace("\n", "\n" + sIndent);
        return fFirst ? sIndent + sResult : sResult;
        }

    public static String getStackTrace()
        {
        return getStackTrace(new Throwable());
        }

    public static String getStackTrace(Throwable e)
        {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
        }

    public static String toString(Class clz)
        {
        return clz == null ? "null" : clz.getName();
        }

    public static boolean equals(Object o1, Object o2)
        {
        return Objects.deepEquals(o1, o2);
        }
    }
