package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The 2.3 factory: builds the request wrappers of a SessionHelper.
 */
public class DefaultFactory
        extends Base
    {
    /**
     * Return a HttpServletRequestWrapper.
     *
     * @param req        the javax.servlet.http.HttpServletRequest
     * @param res        the javax.servlet.http.HttpServletResponse
     * @param sSessionId the session id
     * @param fCookie    whether the session id came from a cookie
     * @param fUrl       whether the session id came from a url
     *
     * @return a wrapped HttpServletRequest
     */
    public HttpServletRequest instantiateHttpServletRequest(HttpServletRequest req, HttpServletResponse res, String sSessionId, boolean fCookie, boolean fUrl)
        {
        // The wrapper gets whatever helper is set at this moment, which is null if
        // setSessionHelper was never called.
        return new HttpServletRequestWrapper(getSessionHelper(), req, res, sSessionId, fCookie, fUrl);
        }

    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Set this before the first instantiateHttpServletRequest call, because each wrapper is built
     * with the helper set at that time.
     */
    public void setSessionHelper(SessionHelper helper)
        {
        m_helper = helper;
        }

    public String toString()
        {
        return "DefaultFactory (2.3)\n" + indentString(getDescription(), "  ");
        }

    protected String getDescription()
        {
        // Only reports whether a helper is set, e.g. "SessionHelper!=null".
        return "SessionHelper" + (m_helper == null ? "==null" : "!=null");
        }

    private SessionHelper m_helper;
    }
