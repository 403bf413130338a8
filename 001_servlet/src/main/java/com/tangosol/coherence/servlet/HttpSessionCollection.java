package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
 * The store of session models: creates them, grants a thread ownership of a
 * session between enter and exit, activates and destroys them.
 */
public interface HttpSessionCollection
    {
    HttpSessionModel create(HttpSession session);

    boolean isExistent(String sId);

    boolean isOwned(String sId);

    /**
     * The result says whether the caller now holds the session. With fWait false, the call does
     * not wait for a current holder.
     */
    boolean enter(String sId, boolean fWait);

    /**
     * Pairs with each successful enter. SessionHelper passes true at the end of a request, and
     * false when it only releases the session.
     */
    void exit(String sId, boolean fFlush);

    HttpSessionModel get(String sId);

    boolean isActive(String sId);

    void activate(String sId, HttpSession session);

    void passivate(String sId);

    void destroy(String sId);
    }
