package com.tangosol.coherence.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;

/**
 * Keeps one SessionHelper and one wrapped ServletContext per web application.
 */
public class SessionHelperManager
    {
    /**
     * Return the SessionHelper of the context, creating it on first use.
     */
    public static synchronized SessionHelper ensureSessionHelper(ServletContext ctx)
        {
        // Building the helper under the class lock means concurrent first requests of one context
        // all get the same SessionHelper.
        return s_mapHelpers.computeIfAbsent(ctx, SessionHelper::new);
        }

    /**
     * Forget the SessionHelper and the wrapped context of the context.
     *
     * @return the helper, or null if it was already released
     */
    public static synchronized SessionHelper releaseSessionHelper(ServletContext ctx)
        {
        // Both maps are cleared, so a later ensure call for the same context builds a fresh helper
        // and a fresh wrapper.
        s_mapContexts.remove(ctx);
        return s_mapHelpers.remove(ctx);
        }

    /**
     * Return the context that the application's listeners see in the events
     * of the helper: a wrapper that hands every call to the container's
     * context.
     */
    public static synchronized ServletContext ensureWrappedServletContext(ServletContext ctx)
        {
        // The wrapper is made once per context, so every later call returns the same proxy
        // instance.
        return s_mapContexts.computeIfAbsent(ctx, c -> (ServletContext) Proxy.newProxyInstance(
                SessionHelperManager.class.getClassLoader(), new Class[] {ServletContext.class}, (proxy, method, ao) ->
                    {
                    try
                        {
                        return method.invoke(c, ao);
                        }
                    catch (InvocationTargetException e)
                        {
                        // The target's own exception is rethrown instead of
                        // InvocationTargetException, so callers see what the container's context
                        // threw.
                        throw e.getCause();
                        }
                    }));
        }

    /**
     * Keys are held weakly: an entry can go once nothing else reaches its context.
     */
    private static final Map<ServletContext, SessionHelper> s_mapHelpers = new WeakHashMap<>();

    private static final Map<ServletContext, ServletContext> s_mapContexts = new WeakHashMap<>();
    }
