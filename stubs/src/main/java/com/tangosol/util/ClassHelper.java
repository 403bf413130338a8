package com.tangosol.util;

/**
 * Stand-in for the cache library's ClassHelper.
 */
public final class ClassHelper
    {
    public static String getSimpleName(Class clz)
        {
        return clz.getSimpleName();
        }
    }
