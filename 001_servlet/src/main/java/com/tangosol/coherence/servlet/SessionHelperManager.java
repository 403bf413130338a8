package com.tangosol.coherence.servlet;

import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;

/**
 * Keeps one SessionHelper per web application.
 */
public class SessionHelperManager
    {
    /**
     * Return the SessionHelper of the context, creating it on first use.
     */
    public static synchronized SessionHelper ensureSessionHelper(ServletContext ctx)
        {
        return s_mapHelpers.computeIfAbsent(ctx, SessionHelper::new);
        }

    /**
     * Return the context that the application's listeners see; the helper
     * adds nothing to the container's context.
     */
    public static ServletContext ensureWrappedServletContext(ServletContext ctx)
        {
        return ctx;
        }

    private static final Map<ServletContext, SessionHelper> s_mapHelpers = new WeakHashMap<>();
    }
