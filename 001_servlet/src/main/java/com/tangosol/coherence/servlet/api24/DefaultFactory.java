package com.tangosol.coherence.servlet.api24;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the 2.4 factory. It differs from its parent by handing out the 2.4 request wrapper.
 */
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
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
        // The 2.4 wrapper is returned so that request and attribute listeners from the helper get
        // notified.
        return new HttpServletRequestWrapper(getSessionHelper(), req, res,
                sSessionId, fCookie, fUrl);
        }


    // ----- Object-based APIs -----

    /**
     * Returns a String description of the component.
     *
     * @return  the description of the component
     */
    public String toString()
        {
        // The header names version 2.4 so that descriptions can be told apart from the parent's.
        return "DefaultFactory (2.4)\n" + indentString(getDescription(), "  ");
        }
    }
