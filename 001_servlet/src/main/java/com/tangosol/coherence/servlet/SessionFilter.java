package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The front end of session management, installed in an application's
 * web.xml (with api24.ServletRequestListenerImpl): each request reaches the
 * application wrapped by the factory of the context's SessionHelper, so that
 * its sessions come from the helper's collection; at the end of the request
 * the session it used is released with its changes written.
 */
public class SessionFilter
        implements Filter
    {
    public void init(FilterConfig config)
        {
        // Every filter of the context gets the helper held for that ServletContext.
        m_helper = SessionHelperManager.ensureSessionHelper(config.getServletContext());
        }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException
        {
        SessionHelper  helper     = m_helper;
        ServletRequest reqWrapped = helper.wrapServletRequest(req, res);
        // A non-HTTP request, or one already wrapped by an outer pass through this filter, comes
        // back as is. It is passed on with no enter or exit, so a session is never entered twice
        // for one request.
        if (!(reqWrapped instanceof HttpServletRequestWrapper))
            {
            chain.doFilter(req, res);
            return;
            }

        HttpServletRequestWrapper wrapper = (HttpServletRequestWrapper) reqWrapped;
        // The requested session is entered before the application runs, so it is held for the
        // whole call. A null or unknown id enters nothing.
        helper.enterSession(wrapper.getRequestedSessionId());
        try
            {
            chain.doFilter(wrapper, res);
            }
        finally
            {
            // Exit runs in finally, so the session is released even when the application throws.
            // No bound session means nothing was held.
            HttpSession session = wrapper.getSession(false, false);
            if (session != null)
                {
                helper.exitSession(session.getId(), session.isNew());
                }
            }
        }

    /**
     * Release the context's SessionHelper and stop its reaper and collection.
     */
    public void destroy()
        {
        // shutdown runs only when the release hands back a helper. Null leaves nothing to stop.
        SessionHelper helper = SessionHelperManager.releaseSessionHelper(m_helper.getServletContext());
        if (helper != null)
            {
            helper.shutdown();
            }
        }

    private SessionHelper m_helper;
    }
